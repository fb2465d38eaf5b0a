Content-Type: application/vnd.android.package-archive
Cache-Control: no-store
X-Cut: 300
X-Hold: 1000
