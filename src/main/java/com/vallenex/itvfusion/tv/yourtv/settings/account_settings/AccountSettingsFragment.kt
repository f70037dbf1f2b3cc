/*
 * Shows one row of account actions (profile, user switching, logout) and sends clicks to the
 * matching screen or activity method. onCreate sets up an empty adapter. Each onResume clears a
 * quick-settings intent and, if the adapter is still empty, loads the managers through a held
 * promise and fills the row once. The logout entry is hidden on managed devices and for MAC-based
 * OTT logins. Pending promises are dropped in onDestroyView so that callbacks stop when the view
 * goes away.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.account_settings

import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.vallenex.android.ItvSession
import com.vallenex.android.ManagerHolder
import com.vallenex.android.backoffice.UserAccountObject
import com.vallenex.android.utils.Functions
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.SingleActivity
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginCheckMasterPINFragment
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter

class AccountSettingsFragment : RowsSupportFragment(), OnItemViewClickedListener {
    companion object {
        const val TAG = "AccountSettingsFragment"
    }

    /**
     * The outer rows adapter; it holds at most one ListRow because loadData fills it only while
     * empty.
     */
    private var accountSettings: ArrayObjectAdapter? = null
    var managerHolder: ManagerHolder? = null
    private var rowScalingEnabled = false

    /**
     * Promises passed to hold are tied to this holder, and drop in onDestroyView releases them
     * with the view.
     */
    private val hopes = Promise.Holder(Promise.Fragile.from(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupComponents()
    }

    override fun onDestroyView() {
        hopes.drop()
        super.onDestroyView()
    }

    private fun setupComponents() {
        rowScalingEnabled = resources.getBoolean(R.bool.row_scaling_enabled)
        accountSettings = ArrayObjectAdapter(CustomListRowPresenter(activity, 3, false))
        adapter = accountSettings
    }

    override fun onResume() {
        super.onResume()

        val activity = requireActivity()

        activity.intent?.let {
            // Replacing the intent means a later resume no longer sees this quick-settings data
            // string.
            if ("content://settings/quick" == it.dataString) {
                activity.intent = Intent()
            }
        }

        loadData()
    }

    private fun loadData() {
        // Stops work when the fragment is detached, since the callback below uses the fragment and
        // its host.
        if (!isAdded) {
            return
        }

        val adapter = accountSettings
        // The size check keeps repeated resumes from adding a second row.
        if (adapter != null && adapter.size() == 0) {
            hopes.hold(ItvSession.getInstance().home()).subscribe(object : Promise.UICallback<ManagerHolder?>(this) {
                override fun onArrival(managers: ManagerHolder?) {
                    this@AccountSettingsFragment.managerHolder = managers
                    fillAdapter()
                    // Tells the hosting browse fragment that the row is ready to show.
                    mainFragmentAdapter.fragmentHost.notifyDataReady(mainFragmentAdapter)
                }

                override fun onError(cause: Exception) {
                    ItvLog.d(TAG, "Won't resume  because of error", cause)
                }
            })
        }
    }

    fun fillAdapter() {
        val presenterSelector = AccountSettingPresenter()
        val categoryRowAdapter = ArrayObjectAdapter(presenterSelector)
        val function1 = Functions.F1<Boolean, AccountSetting> { setting -> setting.enabled }

        val filteredList = Functions.filter(
            function1,
            listOf(*AccountSetting.values()),
        )

        // The logout entry is removed when either the device is managed or the login used MAC for
        // OTT.
        val isMangedDevice = ItvSession.getInstance().isMangedDevice
        val loginData = managerHolder?.loginData
        val isLoginWithMacForOtt = loginData?.isLoginWithMacForOtt ?: false

        //hide logout option
        if (isMangedDevice || isLoginWithMacForOtt) {
            filteredList.remove(AccountSetting.LOG_OUT)
        }

        // Adding the filtered settings at index 0 fills the empty row adapter in enum order.
        categoryRowAdapter.addAll(0, filteredList)
        accountSettings?.add(ListRow(null, categoryRowAdapter))
        // The click listener is registered only after the row exists.
        setOnItemViewClickedListener(this)
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val value = item as AccountSetting
        when (value) {
            AccountSetting.MY_PROFILE -> openEditAccount()
            // An empty string is passed, and the activity then opens the account chooser.
            AccountSetting.USER_SETTINGS -> (activity as SingleActivity?)?.showAccountChooserOnTop("")
            AccountSetting.LOG_OUT -> (activity as SingleActivity?)?.logout()
        }
    }

    fun openEditAccount() {
        val sessionData = ItvSession.getInstance().sessionData
        val currentAccount = sessionData?.currentAccount
        val accounts: List<UserAccountObject> = userAccounts
        val supportFragmentManager = requireActivity().supportFragmentManager
        val user = initialDefaultUser
        val startFragmentWithMasterPin = user?.getPIN()
        val fragment: GuidedStepSupportFragment
        // A secondary account with no login requirement goes straight to profile settings. A
        // primary account, or one that requires login, must first pass the master PIN check.
        if (!currentAccount!!.isLoginRequired && !currentAccount.isPrimaryAcc) {
            fragment = ProfileSettingsFragment.newInstance(currentAccount, startFragmentWithMasterPin, accounts)!!
        } else {
            fragment = LoginCheckMasterPINFragment.newInstance(startFragmentWithMasterPin, currentAccount, null, accounts, initialDefaultUser)!!
        }

        GuidedStepSupportFragment.add(supportFragmentManager, fragment)
    }

    private val userAccounts: List<UserAccountObject>
        get() {
            // Reads the account list from the session on every access, with no cache.
            return ItvSession.getInstance().users.accounts!!
        }

    private val initialDefaultUser: UserAccountObject?
        get() {
            val accounts: List<UserAccountObject?> = this.userAccounts
            if (accounts.isNotEmpty()) {
                // Wraps the first account, so the master PIN used above comes from that account,
                // not from the current one.
                val initialDefaultUser = UserAccountObject(accounts[0], true)
                return initialDefaultUser
            } else {
                return null
            }
        }

    override fun setExpand(expand: Boolean) {
        // When row scaling is off, collapse requests are ignored and the row stays expanded;
        // expand requests always pass through.
        if (rowScalingEnabled || expand) {
            super.setExpand(expand)
        }
    }
}
