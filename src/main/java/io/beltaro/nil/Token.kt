package io.beltaro.nil

/** The login response's data: the token the panel's other calls take, and the user's name. */
data class Token(var auth_data: String = "", var name: String = "")
