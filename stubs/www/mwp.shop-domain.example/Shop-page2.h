Cache-Control: max-age=600
