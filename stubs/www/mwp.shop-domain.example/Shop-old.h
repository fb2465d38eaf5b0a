Status: 301
Location: /Shop-page2
