/*
 * Keeps the user's accounts as an in-memory list and mirrors the whole list into the app's private
 * SharedPreferences under one key, written through CryptoUtils with the package-name secret.
 * initStoredAccounts loads the list at startup and moves it from the older key to the newer one
 * when it is found there. retrieveAndStoreAccounts replaces the list from the server, keeps
 * locally entered passwords, then sets the session's current account. Update, add and remove
 * operations change the in-memory list and then rewrite the full list to storage, and the primary
 * account's PIN authorizes server updates and becomes the session's parental unlock string.
 */
package com.vallenex.android.backoffice

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.vallenex.android.ItvList
import com.vallenex.android.ItvSession
import com.vallenex.android.backoffice.session.SessionDataManager
import com.vallenex.android.interfaces.Singleton
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.utils.CryptoUtils
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import org.json.JSONArray
import org.json.JSONException

class UsersDataManager(initialContext: Context) : Singleton {
    /**
     * Same package name that also names the preferences file; it is passed to every CryptoUtils
     * read and write of the account list.
     */
    val secret: String = getSecret(initialContext.applicationContext ?: initialContext)
    /**
     * Stays null until stored data parses or retrieveAndStoreAccounts runs; several methods below
     * use !! on it, so they must only be called after one of those.
     */
    var accounts: MutableList<UserAccountObject>? = null
        private set
    /**
     * Set only by retrieveAndStoreAccounts and resync; while it is null or empty, the next
     * retrieve call goes to the server even without force.
     */
    var customerId: String? = null
        private set
    /**
     * Opened on first use from the application context, in a file named after the package.
     */
    private val preferences: SharedPreferences by lazy {
        val context = initialContext.applicationContext ?: initialContext
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    /**
     * Does nothing once accounts is set, so repeated calls do not overwrite a list already loaded
     * or fetched.
     */
    fun initStoredAccounts() {
        if (accounts == null) {
            var accountsString =
                CryptoUtils.getString(
                    secret,
                    preferences,
                    OLD_SUB_ACCOUNTS,
                    ""
                )
            // When the old key holds data, keyToUse is the old key, so a parse failure removes
            // that entry; otherwise a failure removes the new key.
            val migration = !TextUtils.isEmpty(accountsString)
            val keyToUse =
                if (migration) OLD_SUB_ACCOUNTS else NEW_SUB_ACCOUNTS
            // Example: old key empty and new key holding a JSON array gives migration false, and
            // the list is parsed from the new key.
            if (TextUtils.isEmpty(accountsString)) {
                accountsString =
                    CryptoUtils.getString(
                        secret,
                        preferences,
                        NEW_SUB_ACCOUNTS,
                        ""
                    )
            }
            if (!TextUtils.isEmpty(accountsString)) {
                try {
                    val jsonArray = JSONArray(accountsString)
                    accounts = UserAccountObject.parseFromJSONArray(jsonArray, migration)
                } catch (e: JSONException) {
                    // Removing the entry that cannot be parsed stops the same failure on the next
                    // start; accounts stays null.
                    preferences.edit().remove(keyToUse).apply()
                    ItvLog.e(
                        TAG,
                        "Problem retrieving accounts from local storage",
                        e
                    )
                }
                // The parsed list is written under the new key and the old key is removed in the
                // same editor; if parsing failed, only the removal happens.
                if (migration) {
                    val editor = preferences.edit()
                    if (accounts != null) {
                        putAccounts(editor, accounts)
                    }
                    editor.remove(OLD_SUB_ACCOUNTS).apply()
                }
            }
        }
    }

    /**
     * The list is cleared in place, so any other holder of the same list object (see resync) also
     * sees it empty; storage gets an empty string, which initStoredAccounts treats as no data.
     */
    fun wipeAccounts() {
        if (accounts != null) {
            accounts!!.clear()
            customerId = null
        }
        val editor = preferences.edit()
        editor.putString(
            NEW_SUB_ACCOUNTS,
            ""
        )
        editor.apply()
    }

    /**
     * Fetches only when customerId is unknown or force is set, but always ends by setting the
     * current account, anonymous flag and unlock string, and calls onAccountCompleted last.
     */
    suspend fun retrieveAndStoreAccounts(
        session: SessionDataManager,
        force: Boolean,
        isAnonymousLogin: Boolean
    ) {
        val edgeManager = session.edgeManager
        if (TextUtils.isEmpty(customerId) || force) {
            ItvLog.d(TAG, "Call retrieveAndStoreAccounts()")
            val response = edgeManager.getAccounts(force)
            val newAccounts = UserAccountObject.parseFromJSONArray(response, false)

            // Carries userEnteredPassword and passwordSavePreference across by matching account
            // ID, so values set on this device survive a refresh; new accounts with no match keep
            // what the parser gave them.
            accounts?.forEach { oldAccount ->
                newAccounts.forEach { newAccount ->
                    if (newAccount.accountId == oldAccount.accountId) {
                        newAccount.userEnteredPassword = oldAccount.userEnteredPassword
                        newAccount.passwordSavePreference = oldAccount.passwordSavePreference
                    }
                }
            }

            accounts = newAccounts
            // Recording the customer ID here is what makes later unforced calls skip the server.
            customerId = session.customerId
            if (isAnonymousLogin) {
                // We don't want accounts for anonymous user in preference storage.
            } else {
                // Only non-anonymous logins persist; the list and the current server API level are
                // saved in one apply.
                val editor = preferences.edit()
                putAccounts(editor, newAccounts)
                editor.putInt(
                    SERVER_API_LEVEL,
                    ItvEdgeManager.getApiLevel()
                )
                editor.apply()
            }
        } else {
            ItvLog.d(
                TAG,
                "Skip retrieveAndStoreAccounts. Already retrieved accounts for customer ID: $customerId"
            )
        }
        // If the session's account ID is not in the list, null is passed to setCurrentAccount.
        val searchAccountId = session.accountId
        val usedAccount = getCurrentAccount(searchAccountId)
        ItvLog.d(
            TAG,
            "retrieveAndStoreAccounts searchAccountId=" + searchAccountId + ", account=" + usedAccount
        )
        session.setCurrentAccount(usedAccount)
        session.isAnonymousLogin = isAnonymousLogin
        setUnlockString(session)
        session.onAccountCompleted()
    }

    override fun cleanup() {}

    /**
     * Returns the runtime class of this instance.
     */
    override fun hashClass(): Class<out Singleton> {
        return javaClass
    }

    /**
     * Uses the primary account's PIN whichever account is current; with no primary account the
     * session keeps its previous unlock string.
     */
    private fun setUnlockString(session: SessionDataManager) {
        val currentAccount = primaryAccount
        if (currentAccount != null) {
            session.parentalUnlockString = currentAccount.getPIN()
        }
    }

    @JvmOverloads
    fun updateAccount(
        session: SessionDataManager,
        userAccountObject: UserAccountObject, invalidateCache: Boolean, primaryPin: String? = null
    ): Promise<UserAccountFullInfo> {
        val edgeManager = session.edgeManager
        val bus = edgeManager.getBus()
        return bus.network.makePromise {
            // Throws if there is no primary account, whose PIN authorizes every update below. The
            // first one takes the PIN that the caller checked, when it gives one.
            val rootAccount = primaryAccount!!
            // The server reply is merged into the local list and saved by onAccountUpdated before
            // any PIN sync starts.
            val accountInfo =
                edgeManager.updateAccount(userAccountObject, primaryPin ?: rootAccount.getPIN())
            val accountInfoPromise = Promise.forValue(
                onAccountUpdated(session, accountInfo)
            )
            // With PIN sync on, every other account whose PIN differs gets the edited account's
            // PIN, one server call each, authorized by the primary PIN read again per call.
            // Example: primary A 1111 and B 2222, A edited to 3333, gives B 3333 sent with A's PIN
            // after A's update. A failed call restores B's old PIN locally and the loop continues.
            if (ItvSession.getInstance().syncAccountsPin()) {
                val accounts =
                    ItvSession.getInstance().users.accounts!!
                for (userAccount in accounts) {
                    if (userAccount.getAccountId() == userAccountObject.getAccountId()) {
                        continue
                    }
                    val currentPin = userAccount.getPIN()
                    val newPin = userAccountObject.getPIN()
                    if (currentPin == newPin) {
                        continue
                    }
                    userAccount.setPIN(newPin)
                    try {
                        val firstUser = primaryAccount!!
                        val updatedInfo = edgeManager.updateAccount(userAccount, firstUser.getPIN())
                        onAccountUpdated(session, updatedInfo)
                    } catch (e: Exception) {
                        userAccount.setPIN(currentPin)
                        ItvLog.e(TAG, "PIN sync failed for account " + userAccount.getAccountId(), e)
                    }
                }
            }
            // Runs after all updates so later reads fetch accounts and responses afresh.
            if (invalidateCache) {
                // Force the account reload and drop all cached responses.
                edgeManager.setForceReloadAccount(true)
                ItvSession.getInstance().purgeCachedResponses()
                ItvSession.getInstance().parental?.syncRating()
                ItvSession.getInstance().epg?.invalidateCache(true)
            }
            // Resolves with the edited account's info only, not that of accounts changed by the
            // sync.
            accountInfoPromise
        }
    }

    /**
     * Fails at once without a network call when the session has no edge manager.
     */
    fun getAccountInfo(account: UserAccountObject): Promise<UserAccountFullInfo> {
        val edgeManager = ItvSession.getInstance().getEdgeManager()
            ?: return Promise.forError(
                RuntimeException(
                    "No session found"
                )
            )
        val bus = edgeManager.getBus()
        return bus.network.makePromise {
            Promise.forValue(
                getAccountInfo(
                    account,
                    edgeManager
                )
            )
        }
    }

    private fun getAccountInfo(account: UserAccountObject, edgeManager: ItvEdgeManager): UserAccountFullInfo {
        return edgeManager.getAccountInfo(account)
    }

    /**
     * Linear search by account ID returning the first match; null for a null ID, a null or empty
     * list, or no match.
     */
    fun getCurrentAccount(searchId: String?): UserAccountObject? {
        accounts?.let { accountsList ->
            if (accountsList.size > 0 && null != searchId) {
                for (i in accountsList.indices) {
                    val account = accountsList[i]
                    if (account.getAccountId() == searchId) {
                        return account
                    }
                }
            }
        }
        return null
    }

    /**
     * Accounts whose legacy ID is empty never match, even for an empty parameter.
     */
    fun getAccountByLegacyId(legacyIdParam: String?): UserAccountObject? {
        accounts?.let { accountsList ->
            if (accountsList.size > 0 && null != legacyIdParam) {
                for (i in accountsList.indices) {
                    val account = accountsList[i]
                    val legacyId = account.getLegacyId()
                    if (!TextUtils.isEmpty(legacyId) && legacyId == legacyIdParam) {
                        return account
                    }
                }
            }
        }
        return null
    }

    /**
     * Recomputed on each read as the first account flagged primary; null when none or when the
     * list is null.
     */
    val primaryAccount: UserAccountObject?
        get() {
            accounts?.forEach { account ->
                if (account.isPrimaryAcc) {
                    return account
                }
            }
            return null
        }

    /**
     * Locks on the list object itself while reading its size.
     */
    fun areAccountsAvailable(): Boolean {
        accounts?.apply {
            synchronized(this) { return accounts!!.isNotEmpty() }
        }
        return false
    }

    /**
     * Copies only the entered password and name onto the stored account with the same ID and saves
     * the list; an unknown ID only logs a warning.
     */
    fun onAccountUpdated(user: UserAccountObject) {
        val accountId = user.getAccountId()
        for (i in accounts!!.indices) {
            val account = accounts!![i]
            if (account.getAccountId() != accountId) {
                continue
            }
            account.userEnteredPassword = user.userEnteredPassword
            account.setName(user.getName())
            val editor = preferences.edit()
            putAccounts(editor, accounts)
            editor.apply()
            return
        }
        ItvLog.w(TAG, "user not found!")
    }

    /**
     * Unlike the public overload, an unknown ID throws EdgeCommException after nothing is saved,
     * so the caller's update fails.
     */
    private fun onAccountUpdated(session: SessionDataManager, userInfo: UserAccountFullInfo): UserAccountFullInfo {
        val accountId = userInfo.getAccountId()
        var foundAccount: UserAccountObject? = null
        // User account has been changed on the server, overwrite local data with received updated account
        for (account in accounts!!) {
            if (account.getAccountId() == accountId) {
                foundAccount = account
                foundAccount.updateFrom(userInfo)
                break
            }
        }
        if (foundAccount == null) {
            throw EdgeCommException("user account id not found: $accountId")
        }

        // store in prefs
        val editor = preferences.edit()
        putAccounts(editor, accounts)
        editor.apply()
        // After saving, the unlock string is refreshed from the primary account, since that
        // account may be the one just updated.
        setUnlockString(session)
        ItvSession.getInstance().onParentalControlOnChanged()
        return userInfo
    }

    /**
     * Does nothing while the list is null; an account already present by equals is not added
     * twice.
     */
    fun addAccount(account: UserAccountObject) {
        accounts?.apply {
            if (!contains(account)) {
                add(account)
                saveUsers()
            }
        }
    }

    /**
     * An empty list is not written, so storage keeps its previous content.
     */
    private fun saveUsers() {
        accounts?.apply {
            if (isEmpty()) {
                return
            }
            val editor = preferences.edit()
            putAccounts(editor, accounts)
            editor.apply()
        }
    }

    /**
     * Removes the first account with the given ID and saves; returns false for a null list, a null
     * ID or no match.
     */
    fun removeAccount(accountIdToRemove: String?): Boolean {
        if (null != accounts && null != accountIdToRemove) {
            val userIterator = accounts!!.listIterator()
            while (userIterator.hasNext()) {
                val userAccount = userIterator.next()
                if (accountIdToRemove == userAccount.getAccountId()) {
                    userIterator.remove()
                    val editor = preferences.edit()
                    putAccounts(editor, accounts)
                    editor.apply()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Serializes through ItvList and always writes the newer key; on a JSONException nothing is
     * put into the editor for that key.
     */
    private fun putAccounts(editor: SharedPreferences.Editor, accountsToPersist: List<UserAccountObject>?) {
        try {
            val accountsJsonObj = ItvList.toJSONArray(accountsToPersist).toString()
            CryptoUtils.putString(
                secret,
                editor,
                NEW_SUB_ACCOUNTS,
                accountsJsonObj
            )
        } catch (e: JSONException) {
        }
    }

    /**
     * Takes the other instance's list object itself, so later changes through either instance show
     * in both.
     */
    fun resync(users: UsersDataManager) {
        accounts = users.accounts
        customerId = users.customerId
    }

    companion object {
        private const val TAG = "UsersDataManager"
        private const val OLD_SUB_ACCOUNTS = "sub_accounts"
        const val NEW_SUB_ACCOUNTS = "new_sub_accounts"
        private const val SERVER_API_LEVEL = "server_api_level"
        /**
         * The secret is the package name, so it is the same for every instance in the app.
         */
        fun getSecret(context: Context): String {
            return context.packageName
        }
    }
}
