Status: 302
Location: http://mwp.shop-domain.example/Shop-page2
