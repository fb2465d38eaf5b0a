Status: 303
Location: /form-echo
