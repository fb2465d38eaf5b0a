X-Cut: 300
