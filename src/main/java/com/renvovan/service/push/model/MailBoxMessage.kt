/*
 * Message model with title, content text and a URL.
 */
package com.renvovan.service.push.model

data class MailBoxMessage(val title: String, val content: String, val url: String)
