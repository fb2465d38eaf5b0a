Content-Encoding: gzip
