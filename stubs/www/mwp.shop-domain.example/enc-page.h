X-Encoded: 1
Content-Encoding: gzip
