Cache-Control: no-cache
