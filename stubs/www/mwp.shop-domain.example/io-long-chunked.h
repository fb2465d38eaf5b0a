X-Cut: 300
X-Chunked: 1
