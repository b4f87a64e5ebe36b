/*
 * A store screen for one child: it reads the child and vendor from the launching intent and builds
 * a StoreViewModel through its factory. It then observes the view model's LiveData to drive the
 * category spinner, product grid, search suggestions, progress view and cart badge. Picking a
 * category asks the view model for that category's products, and each product list that arrives
 * refills both the grid and the autocomplete titles. The toolbar menu opens the cart, orders,
 * transaction history and help screens. The observers are registered before initViews creates the
 * adapters they touch.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.WebViewActivity
import com.rennonor.SchoolDiary.activity.store.CartActivity
import com.rennonor.SchoolDiary.activity.store.MyOrdersActivity
import com.rennonor.SchoolDiary.adapter.StoreCategorySpinnerAdapter
import com.rennonor.SchoolDiary.adapter.StoreTypeAdapter
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.StoreCategory
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.StoreViewModel
import com.rennonor.SchoolDiary.viewmodels.StoreViewModelFactory

import java.util.ArrayList
import java.util.Calendar

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_new_store.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Runs as a CoroutineScope on the main dispatcher, so coroutines launched from the activity touch
 * views directly.
 */
class StoreVerticalViewActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Badge text view inside the cart action view; it stays null until onCreateOptionsMenu runs,
     * and setUpBadge does nothing while it is null.
     */
    private var textCartItemCount: TextView? = null
    private val loggedInUserId = AppRennonor.getLoggedInUserId()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    private lateinit var adapter: StoreCategorySpinnerAdapter
    private lateinit var storeTypeAdapter: StoreTypeAdapter
    private lateinit var autoCompleteAdapter: ArrayAdapter<String>
    private lateinit var viewModel: StoreViewModel
    private lateinit var child: Child
    private var actionCartView: View? = null

    /**
     * A SupervisorJob is the parent, so one failing child coroutine does not cancel its siblings.
     */
    val sJob: Job = SupervisorJob()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_store)
        val intent = intent
        // The activity must be started with a Serializable Child under "child_details"; vendorId
        // falls back to 0 and load_cart to false when absent.
        child = intent.getSerializableExtra("child_details") as Child
        val vendorId = intent.getLongExtra("vendorId", 0)
        val shouldLoadCart = intent.getBooleanExtra("load_cart", false)

        val factory = StoreViewModelFactory(application, loggedInUserId, child.id, vendorId,
            shouldLoadCart)
        viewModel = ViewModelProviders.of(this, factory).get(
            StoreViewModel::class.java)
        viewModel.categories.observe(this, object: Observer<ArrayList<StoreCategory>>{
            override fun onChanged(list: ArrayList<StoreCategory>?) {
                // A null or empty category list is ignored, so the spinner keeps whatever
                // categories it already shows.
                if(list == null || list.size <= 0){
                    return
                }
                adapter.categoryList = list

                val selectedItemPosition = categorySpinner.selectedItemPosition
                // Both branches load the currently selected position from the API; the first
                // re-applies the selection and notifies afterwards, the second notifies first.
                // With three categories and position 2 selected, 3 <= 3 takes the first branch.
                if(selectedItemPosition > -1 && categorySpinner.count <= (selectedItemPosition + 1)){
                    categorySpinner.setSelection(selectedItemPosition)
                    viewModel.loadStoreProductsForCategoryFromApi(selectedItemPosition)
                    adapter.notifyDataSetChanged()
                }else{
                    adapter.notifyDataSetChanged()
                    viewModel.loadStoreProductsForCategoryFromApi(selectedItemPosition)
                }
            }
        })
        // Each error string posted by the view model is shown once as a short toast.
        viewModel.error.observe(this, object: Observer<String>{
            override fun onChanged(s: String?) {
                Toast.makeText(this@StoreVerticalViewActivity, s, Toast.LENGTH_SHORT).show()
            }
        })
        // The dataInserting flag starts and shows the progress view while true, and stops and
        // hides it while false.
        viewModel.dataInserting.observe(this, object: Observer<Boolean>{
            override fun onChanged(b: Boolean) {
                if (b) {
                    progressView.start()
                    progressView.visibility = View.VISIBLE
                } else {
                    progressView.stop()
                    progressView.visibility = View.GONE
                }
            }
        })
        viewModel.storeProducts.observe(this, object: Observer<List<StoreProduct>>{
            override fun onChanged(list: List<StoreProduct>?) {
                setUpViewPager(list)
            }
        })
        // A null count is treated as 0, which hides the badge.
        viewModel.cartCount.observe(this, object: Observer<Int>{
            override fun onChanged(i: Int?) {
                setUpBadge(i ?: 0)
            }
        })

        // initData runs before initViews, but LiveData only delivers to these observers once the
        // activity is started, so the adapters exist by the time any callback fires.
        initData()
        initViews()
    }

    private fun initData() {
        // When offline, the dialog is shown, yet the category load below still runs.
        if (!IOUtils.isConnectingToInternet(applicationContext)) {
            checkNetworkConnection()
        }
        viewModel.loadStoreCategories()
    }

    private fun initViews() {
        toolbar.title = resources.getString(R.string.store)
        toolbar.subtitle = child.fullName
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeAsUpIndicator(R.drawable.btn_back)
        }

        val context: Context = this
        //Store Type Grid Adapter
        storeTypeAdapter = StoreTypeAdapter(context, listOf())
        // A grid tap opens the product details with the child, the product, the vendor and the
        // current time in millis as "attendance_date".
        storeTypeAdapter.onItemClick = { storeProduct ->
            val intent = Intent(this@StoreVerticalViewActivity,
                StoreProductDetailsActivity::class.java)
            intent.putExtra("Child", child)
            intent.putExtra("storeProduct", storeProduct)
            intent.putExtra("vendorId", viewModel.vendorId)
            val calendar = Calendar.getInstance()
            intent.putExtra("attendance_date", calendar.timeInMillis)
            startActivity(intent)
        }
        recyclerView.layoutManager = GridLayoutManager(applicationContext, 2)
        recyclerView.adapter = storeTypeAdapter

        // When the field holds non-blank text, the button clears it and restores the search icon;
        // blank input leaves it untouched. The trim drops every char up to and including a space.
        btnSearch.setOnClickListener {
            val searchText = autoCompleteText.text.toString()
            if(!TextUtils.isEmpty(searchText.trim { it <= ' ' })){
                autoCompleteText.setText("")
                btnSearch.setImageResource(R.drawable.vector_search)
            }
        }

        autoCompleteAdapter = ArrayAdapter(context, R.layout.auto_complete_text_item, ArrayList<String>())
        autoCompleteText.setAdapter(autoCompleteAdapter)
        // A threshold of 1 shows suggestions from the first typed character.
        autoCompleteText.threshold = 1
        // Holds the latest field text. AutoCompleteTextView replaces the text with the chosen
        // suggestion before calling its item click listener, so this holds the chosen title when
        // the product is looked up below.
        var enteredText = ""
        autoCompleteText.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                enteredText = s.toString()
            }

            // The button icon follows the field: a cross while there is text, the search icon when
            // empty.
            override fun afterTextChanged(s: Editable) {
                if(!TextUtils.isEmpty(s)){
                    btnSearch.setImageResource(R.drawable.btn_cross)
                }else{
                    btnSearch.setImageResource(R.drawable.vector_search)
                }
            }

        })
        autoCompleteText.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Picks the last grid product whose title equals the entered text, ignoring case;
                // with no match, a new empty StoreProduct is sent.
                var storeProduct = StoreProduct()
                for(item in storeTypeAdapter.storeProducts){
                    if(item.title.equals(enteredText, true)){
                        storeProduct = item
                    }
                }
                val intent = Intent(this@StoreVerticalViewActivity,
                    StoreProductDetailsActivity::class.java)
                intent.putExtra("Child", child)
                intent.putExtra("storeProduct", storeProduct)
                intent.putExtra("vendorId", viewModel.vendorId)
                val calendar = Calendar.getInstance()
                intent.putExtra("attendance_date", calendar.timeInMillis)
                startActivity(intent)
            }
        }

        // Only onItemSelected does work. Before categories are loaded, selections, including the
        // one the spinner fires when first laid out, are ignored.
        categorySpinner.onItemSelectedListener = object: AdapterView.OnItemClickListener,
            AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val categories = viewModel.categories.value
                if(categories != null){
                    Logger.logger("onSpinnerClick position: $position")
                    // The category's products are loaded locally first, then requested from the
                    // API.
                    viewModel.loadStoreProductsForCategory(position)
                    viewModel.loadStoreProductsForCategoryFromApi(position)
                }
            }

            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Starts empty; the categories observer assigns categoryList when data arrives.
        adapter = StoreCategorySpinnerAdapter(context, emptyList())
        categorySpinner.adapter = adapter
    }

    private fun checkNetworkConnection() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.network_connection_error))
        builder.setMessage(resources.getString(R.string.please_check_your_internet))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        builder.create()
        builder.show()
    }

    override fun onResume() {
        super.onResume()
        // The badge is refreshed on every resume, for example after returning from the cart.
        viewModel.loadCartCount(false)
        // The global flag is cleared before navigating, so a completed payment redirects only
        // once. CLEAR_TOP with SINGLE_TOP reuses an existing MyOrdersActivity, and this screen
        // finishes.
        if (AppRennonor.isPaymentCompleted) {
            AppRennonor.isPaymentCompleted = false
            val i = Intent(this, MyOrdersActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            i.putExtra("payment_completed", "completed")
            i.putExtra("vendorId", viewModel.vendorId)
            i.putExtra("child_details", child)
            startActivity(i)
            finish()
        }

        // Saves categories when the intent's "attendance_date" is more than 5000 ms in the past.
        // Without that extra, 0 + 5000 is always earlier than now, so the save runs on every
        // resume.
        val timeDiff = intent.getLongExtra("attendance_date", 0) + 5000
        val calendar = Calendar.getInstance()
        if(timeDiff < calendar.timeInMillis){
            viewModel.saveStoreCategories()
        }
    }


    /**
     * Suggestions are cleared first, so titles from the previous category never linger.
     */
    private fun setUpViewPager(storeProducts: List<StoreProduct>?) {
        autoCompleteAdapter.clear()
        // Null and empty lists are handled the same: the grid is emptied and the no-data label
        // shown.
        val isEmpty = storeProducts == null || storeProducts.isEmpty()
        if (!isEmpty) {
            txtNoData.visibility = View.GONE
            storeTypeAdapter.storeProducts = storeProducts!!
            storeTypeAdapter.notifyDataSetChanged()
            autoCompleteAdapter.addAll(storeProducts.map { it.title })
        } else {
            storeTypeAdapter.storeProducts = listOf()
            txtNoData.visibility = View.VISIBLE
        }
        storeTypeAdapter.notifyDataSetChanged()
        autoCompleteAdapter.notifyDataSetChanged()
        // The showcase is considered only when products exist. It runs 500 ms later, so the
        // toolbar can lay out its menu items first, and only until storeNormalFlow has been saved.
        if (!isEmpty) {
            val preferenceManager = UserPreferenceManager.forUser(loggedInUserId, this)
            if (!preferenceManager.storeNormalFlow){
                Handler().postDelayed({ this.setUpShowcase() }, 500)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_store, menu)
        val cartItem = menu.findItem(R.id.action_cart)
        // The cart item uses a custom action view, which holds the badge text view.
        actionCartView = MenuItemCompat.getActionView(cartItem)
        textCartItemCount = actionCartView!!.findViewById(R.id.cart_badge)
        // Reloads the count now that the badge view exists, since earlier counts were dropped
        // while it was null.
        viewModel.loadCartCount(false)
        // Clicks on the custom action view are forwarded here by hand, because a custom action
        // view does not trigger onOptionsItemSelected itself.
        actionCartView!!.setOnClickListener { onOptionsItemSelected(cartItem) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val id = item.itemId
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when(id){
            R.id.action_cart -> {
               // The count is read with !!, so this relies on the view model having posted a cart
               // count before the cart is tapped. An empty cart shows a toast instead of opening
               // it.
               val count = viewModel.cartCount.value!!
                if (count > 0) {
                    val intent = Intent(this, CartActivity::class.java)
                    intent.putExtra("child_details", child)
                    intent.putExtra("vendorId", viewModel.vendorId)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                } else {
                    Toast.makeText(this, resources.getString(R.string.cart_is_empty),
                        Toast.LENGTH_SHORT).show()
                }
            }
            android.R.id.home -> {
                // Hides the soft keyboard before leaving, but only while the search field is
                // attached to a window.
                if(autoCompleteText?.windowToken != null){
                    val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(autoCompleteText.windowToken, 0)
                }
                finish()
            }
            R.id.action_my_orders -> {
                val intent = Intent(this, MyOrdersActivity::class.java)
                intent.putExtra("child_details", child)
                intent.putExtra("vendorId", viewModel.vendorId)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            R.id.action_transaction_history -> {
                val intent = Intent(this, TransactionHistoryActivity::class.java)
                // The isStore extra is passed to TransactionHistoryActivity; no child or vendor is
                // sent.
                intent.putExtra("isStore", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            R.id.action_help -> {
                val intent1 = Intent(this, WebViewActivity::class.java)
                intent1.putExtra("link", "https://help.example/web/Info/StoreHelp")
                intent1.putExtra("tag_ids", application
                        .resources
                        .getString(R.string.help))
                startActivity(intent1)
            }
        }
        // Returns true for every item, handled or not.
        return true
    }

    fun setUpBadge(cartCount: Int) {
        if (textCartItemCount != null) {
            if (cartCount == 0) {
                if (textCartItemCount!!.visibility != View.GONE) {
                    textCartItemCount!!.visibility = View.GONE
                }
            } else {
                // Counts above 999 are capped, so 1500 shows "999".
                textCartItemCount!!.text = Math.min(cartCount, 999).toString()
                if (textCartItemCount!!.visibility != View.VISIBLE) {
                    textCartItemCount!!.visibility = View.VISIBLE
                }
            }
            // When the view model's animateCartCount is set, the cart icon shakes with an
            // infinitely repeating animation.
            if (viewModel.animateCartCount) {
                val load = AnimationUtils.loadAnimation(this, R.anim.anim_shake)
                load.repeatCount = Animation.INFINITE
                actionCartView?.startAnimation(load)
            }
        }
    }

    fun setUpShowcase(){
        // The delayed call can land after the user has left; the tour is skipped unless the
        // activity is at least RESUMED.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Logger.logger("lifecycle state= ${lifecycle.currentState}")
            return
        }
        TapTargetSequence(this)
                .targets(
                        TapTarget.forToolbarMenuItem(
                                findViewById<Toolbar>(R.id.toolbar),
                                R.id.action_cart,
                                resources.getString(R.string.this_is_the_cart_icon),
                                resources.getString(R.string.cart_showcase_info))
                                .dimColor(android.R.color.black)
                                .textColor(android.R.color.white)
                                .cancelable(true)
                                .descriptionTextColor(R.color.white)
                                .transparentTarget(true)
                                .id(R.id.action_cart),
                        TapTarget.forToolbarOverflow(
                                findViewById<Toolbar>(R.id.toolbar),
                                resources.getString(R.string.this_will_show_more_options_normal_flow),
                                resources.getString(R.string.normal_more_option_showcase_info))
                                .dimColor(android.R.color.black)
                                .textColor(android.R.color.white)
                                .cancelable(true)
                                .descriptionTextColor(R.color.white)
                                .id(R.id.action_logout)
                )
                .considerOuterCircleCanceled(true)
                .continueOnCancel(true)
                .listener(object: TapTargetSequence.Listener{
                    override fun onSequenceFinish() {
                        val preferenceManager = UserPreferenceManager.forUser(loggedInUserId, this@StoreVerticalViewActivity)
                        // Saving the flag stops future product loads from scheduling the tour
                        // again for this user.
                        preferenceManager.storeNormalFlow = true
                    }

                    override fun onSequenceCanceled(lastTarget: TapTarget) {

                    }

                    override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {

                    }
                })
                .start()
    }
}
