/*
 * Message model with title, content text and an integer question id.
 */
package com.renvovan.service.push.model

data class FeedbackMessage(val title: String, val content: String, val question_id: Int)
