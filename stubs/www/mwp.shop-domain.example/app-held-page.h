Cache-Control: no-store
X-Cut: 10
X-Hold: 5000
