package io.beltaro.nil

/** Base of the panel's response bodies. */
open class BaseReq
