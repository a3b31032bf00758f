/*
 * Message model holding an app version code and a fix code.
 */
package com.renvovan.service.push.model

data class HotFixMessage(val appVersionCode: Int, val fixCode: Int)
