package com.renvovan.service.common

import b0.g_2

/**
 * Adds no members, so all behaviour comes from the superclass.
 */
class ApkProvider : g_2()
