/*
 * Shows the About screen: a row of category cards built by AboutPageCategoryBuilder from the
 * managers and the current and server SDK config strings, plus a close button that pops the back
 * stack. onCreateView builds the cards with null configs if managers is already set. refresh then
 * loads the managers and the config pair and rebuilds the cards with both strings. Each rebuild
 * clears the container first, so repeated refreshes replace the cards instead of adding to them.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import com.vallenex.android.ItvSession
import com.vallenex.android.ManagerHolder
import com.vallenex.android.analytics.AnalyticsEventListenerImpl
import com.vallenex.android.interfaces.Refreshable
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import com.vallenex.itvfusion.tv.yourtv.R

class AboutPageFragment : Fragment(), Refreshable {

    val TAG = "AboutPageFragment"

    /**
     * Set inside refresh when the home promise arrives; initCategories reads it, so it must not
     * run before this is assigned.
     */
    lateinit var managers: ManagerHolder

    private lateinit var closeButton: Button

    private lateinit var categoryContainer: LinearLayout

    private lateinit var categoriesList: List<AboutPageCategoryItem>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeButton = view.findViewById(R.id.about_page_ok_btn)
        closeButton.setOnClickListener { closeFragment() }
        // Making the button focusable in both modes lets requestFocus put the initial focus on it.
        closeButton.isFocusable = true
        closeButton.isFocusableInTouchMode = true
        closeButton.requestFocus()
        AnalyticsEventListenerImpl.screenPresented("About")
    }

    override fun onResume() {
        super.onResume()
        // Focus is requested again on resume, because onViewCreated runs only when the view is
        // created.
        closeButton.requestFocus()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.about_page, container, false)
        categoryContainer = view.findViewById(R.id.category_container)

        // On the first creation managers is still unset, so cards are built only once refresh
        // delivers.
        if (this::managers.isInitialized) {
            initCategories(null, null)
        }

        // Runs on every view creation; when it arrives, the cards built just above are replaced by
        // ones that carry the config strings.
        refresh()

        return view
    }

    fun closeFragment() {
        activity?.supportFragmentManager?.popBackStack()
    }

    fun initCategories(currentSdkConfig: String?, serverSdkConfig: String?) {
        // Builds a new list on each call, and the old cards are removed below.
        categoriesList = AboutPageCategoryBuilder(context, managers, currentSdkConfig, serverSdkConfig).categories

        categoryContainer.removeAllViews()
        var currentColumn: LinearLayout = categoryContainer
        // With four categories the container gets card0, separator, card1 (middle width),
        // separator, then a vertical column holding card2 with a bottom margin and card3. Cards
        // after the third reuse that column.
        categoriesList.forEachIndexed { i, item ->
            val columnWidth = if (i==1) resources.getDimensionPixelSize(R.dimen.about_page_category_middle_column_width) else resources.getDimensionPixelSize(R.dimen.about_page_category_side_column_width)
            // from the third category on, cards go into a separate vertical column
            val newRow = i==2
            // Only index 2 creates the column. currentColumn is never reset, so every later card
            // lands in that same column.
            if (newRow) {
                currentColumn = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams( columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                categoryContainer.addView(currentColumn)
            }

            val categoryCard = CategoryCardView(context, columnWidth).apply { buildCategoryLayout(item) }

            // Only the first card in the column gets the spacing9 bottom margin; later cards use
            // default layout params.
            if (newRow) {
                val verticalPadding = resources.getDimensionPixelSize(R.dimen.spacing9)
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(0, 0, 0, verticalPadding)
                }
                currentColumn.addView(categoryCard, layoutParams)
            } else {
                currentColumn.addView(categoryCard)
            }

            // Weighted separators follow the first two cards only and take up the leftover
            // horizontal space between columns.
            if (i < 2) {
                val separator = View(context)
                    .apply {
                        layoutParams = LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    }
                categoryContainer.addView(separator)
            }
        }
    }

    override fun refresh() {
        // The managers are stored before checkM11SdkConfigUpdate runs, so initCategories can read
        // them when the pair arrives.
        ItvSession.getInstance().home().alsoPromise { managers = it
            managers.edge.checkM11SdkConfigUpdate()
        }.subscribe(object : Promise.UICallback<Pair<String, String>>(this) {
            private fun setM11SdkConfigInfo(current: String, server: String) {
                ItvLog.i(TAG, """
                    Current SDK Config
                    ---------------------
                    $current

                    Server SDK Config
                    --------------------
                    $server
                """.trimIndent())
                initCategories(current, server)
            }

            override fun onArrival(value: Pair<String, String>?) {
                // A null pair is sent to onError, so it is only logged and the cards keep their
                // current contents.
                value?.let { setM11SdkConfigInfo(it.first, it.second) } ?: onError(NullPointerException("Minerva SDK Info is null!"))
            }

            override fun onError(cause: Exception) {
                ItvLog.w(TAG, "Failed to get Minerva SDK Info", cause)
            }
        })
    }
}
