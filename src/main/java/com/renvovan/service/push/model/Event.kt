/*
 * Generic event pairing an integer type code with an untyped payload.
 */
package com.renvovan.service.push.model

data class Event(val type: Int, val data: Any)
