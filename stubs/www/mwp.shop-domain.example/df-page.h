Content-Encoding: deflate
