Content-Type: application/vnd.android.package-archive
Cache-Control: no-store
X-Chunked: 1
