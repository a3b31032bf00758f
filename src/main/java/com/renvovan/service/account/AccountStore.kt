/*
 * The signed-in user, kept in memory for the life of the process. Signing in sets the id, signing
 * out sets it back to null.
 */
package com.renvovan.service.account

class AccountStore private constructor() {

    @Volatile
    private var userId: String? = null

    fun getUserId(): String? = userId

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    companion object {
        val instance = AccountStore()
    }
}
