/*
 * Subclasses the push SDK's PushService without overrides, inheriting all its behavior unchanged.
 */
package com.renvovan.service.push

import com.igexin.sdk.PushService

class WBYPushService : PushService()
