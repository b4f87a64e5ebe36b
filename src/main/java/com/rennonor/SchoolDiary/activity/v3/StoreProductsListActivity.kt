/*
 * Shows one vendor's store products for a child in a two-column paged grid filtered by a category
 * spinner, with a second grid for search results. onCreate reads the child, vendor and
 * cart-animation flag from the launching intent, builds StoreViewModel through its factory and
 * registers LiveData observers that feed the spinner, progress view, cart badge and both paged
 * adapters. The observers are registered before initViews assigns the lateinit adapters; this
 * works because LiveData delivers only once the owner is at least STARTED, after onCreate returns.
 * The isSearchOn flag and the visibility of the two grids are kept in step by the search field,
 * the clear button, spinner selection and back press.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.WebViewActivity
import com.rennonor.SchoolDiary.activity.store.CartActivity
import com.rennonor.SchoolDiary.activity.store.MyOrdersActivity
import com.rennonor.SchoolDiary.adapter.StoreCategorySpinnerAdapter
import com.rennonor.SchoolDiary.adapter.StorePagedListAdapter
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.StoreCategory
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.StoreViewModel
import com.rennonor.SchoolDiary.viewmodels.StoreViewModelFactory

import kotlinx.android.synthetic.main.activity_store_products_list.*

import java.util.ArrayList
import java.util.Calendar

class StoreProductsListActivity : AppCompatActivity() {

    /**
     * Read once when the instance is constructed; the same id keys the ViewModel factory, the user
     * preferences and the cart load.
     */
    private val loggedInUserId: Long = AppRennonor.getLoggedInUserId()
    /**
     * The launching intent must carry a Child under "child_details"; the cast in onCreate throws
     * if it is absent.
     */
    private lateinit var child: Child
    /**
     * Stays null unless the "vendorName" extra is present; a null or empty value makes initViews
     * show the generic store title.
     */
    private var vendorName: String? = null
    private lateinit var viewModel: StoreViewModel
    private lateinit var storeSearchPagedAdapter: StorePagedListAdapter
    private lateinit var storePagedAdapter: StorePagedListAdapter
    /**
     * Starts empty in initViews and is filled by the categories observer.
     */
    private lateinit var adapter: StoreCategorySpinnerAdapter

    /**
     * Scopes both the product load and the search; 0 means no category is known yet, and the
     * spinner listener then skips loading products.
     */
    var categoryId: Long = 0
    var vendorId: Long = 0

    /**
     * True while the search grid is shown; spinner selection and back press read it to restore the
     * main grid.
     */
    var isSearchOn: Boolean = false

    /**
     * Both badge views stay null until onCreateOptionsMenu runs, so setUpBadge does nothing for
     * counts delivered before the menu exists.
     */
    private var textCartItemCount: TextView? = null
    private var actionCartView: View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_products_list)

        val intent = intent
        child = intent.getSerializableExtra("child_details") as Child
        vendorId = intent.getLongExtra("vendorId",0)

        if (intent.getStringExtra("vendorName") != null)
            vendorName = intent.getStringExtra("vendorName")
        // Passed to the factory; setUpBadge later reads it back as viewModel.animateCartCount to
        // decide whether the cart icon shakes.
        val animateCartCount = intent.getBooleanExtra("load_cart",false)

        val factory = StoreViewModelFactory(
            application,
            loggedInUserId,
            child.id,vendorId,
            animateCartCount)
        // ViewModelProviders keeps the model across configuration changes, so the factory
        // arguments only take effect when no instance exists yet.
        viewModel = ViewModelProviders.of(this, factory).get(StoreViewModel::class.java)

        // A null or empty list is ignored, so the spinner keeps whatever categories it already
        // showed.
        viewModel.categories.observe(this, Observer<ArrayList<StoreCategory>> {
            if (it != null && it.size>0) {
                adapter.setCategoryList(it)
                // This follows the spinner's current selection, or the first category when there
                // is none. The spinner listener overwrites it when a selection is dispatched.
                categoryId = it.getOrNull(categorySpinner.selectedItemPosition)?.id ?: it[0].id

                // With count 3 and selectedPos 2, 3 <= 3 holds and the selection is re-applied
                // before the refresh; in other cases only the adapter is refreshed.
                val selectedPos = categorySpinner.selectedItemPosition
                if(selectedPos > -1 && categorySpinner.count <= selectedPos+1) {
                    categorySpinner.setSelection(selectedPos)
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.notifyDataSetChanged()
                }
            }
        })

        // Each error string from the model is shown as a short toast.
        viewModel.error.observe(this, Observer<String> {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })

        // The spinner animation is started or stopped together with its visibility, so it does not
        // keep running while hidden.
        viewModel.dataInserting.observe(this, Observer<Boolean> { isInserting ->
            if (isInserting)
                progressView.let {
                    it.start()
                    it.visibility = View.VISIBLE
                }
            else
                progressView.let {
                    it.stop()
                    it.visibility = View.GONE
                }
        })

        // A null count is treated as 0, which hides the badge.
        viewModel.cartCount.observe(this, Observer<Int?> {
            setUpBadge(it ?: 0)
        })

        // Each new PagedList replaces the main grid's contents; the search adapter is separate, so
        // the category list survives a search.
        viewModel.itemPagedList.observe(this, Observer<PagedList<StoreProduct>> {
            storePagedAdapter.submitList(it)
            storePagedAdapter.notifyDataSetChanged()
        })

        viewModel.searchItemPagedList.observe(this, Observer<PagedList<StoreProduct>> {
            storeSearchPagedAdapter.submitList(it)
            storeSearchPagedAdapter.notifyDataSetChanged()
        })

        // initData requests categories before initViews creates the adapters; results reach the
        // observers only after onCreate returns.
        initData()
        initViews()
    }

    private fun initData() {
        // When offline only the dialog is shown; the category request below is still made.
        if (!IOUtils.isConnectingToInternet(this)) {
            checkNetworkConnection()
        }

        val userPreferenceManager = UserPreferenceManager.forUser(loggedInUserId, this)
        // storeNormalFlow becomes true only when the tour finishes; the delayed call re-checks
        // that the activity is resumed before starting it.
        if (!userPreferenceManager.storeNormalFlow) {
            //setting up showcase for first time user
            Handler().postDelayed({ setUpShowcase() }, 500)
        }

        viewModel.loadStoreCategories()
    }

    private fun initViews() {
        // The toolbar title uses the vendor name when present, and the subtitle shows the child's
        // name.
        if (vendorName.isNullOrEmpty()) {
            toolbar.title = resources.getString(R.string.store)
        } else {
            toolbar.title = vendorName
        }

        toolbar.subtitle = child.fullName
        setSupportActionBar(toolbar)

        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setHomeAsUpIndicator(R.drawable.btn_back)
        }

        // Both grids use the two-column manager defined at the end of this class.
        searchRecyclerView.layoutManager = WrapContentLinearLayoutManager()
        recyclerView.layoutManager = WrapContentLinearLayoutManager()

        storeSearchPagedAdapter = StorePagedListAdapter()
        searchRecyclerView.adapter = storeSearchPagedAdapter
        storeSearchPagedAdapter.notifyDataSetChanged()

        storePagedAdapter = StorePagedListAdapter()
        recyclerView.adapter = storePagedAdapter
        storePagedAdapter.notifyDataSetChanged()

        // Opens product details with the child under "Child" (not "child_details"), the product,
        // the vendor id, and the click time in milliseconds as "attendance_date".
        storePagedAdapter.onItemClick = {
            val intent = Intent(this, StoreProductDetailsActivity::class.java)
            intent.putExtra("Child", child)
            intent.putExtra("storeProduct", it)
            intent.putExtra("vendorId", viewModel.vendorId)
            val now = Calendar.getInstance()
            intent.putExtra("attendance_date", now.timeInMillis)
            startActivity(intent)
        }

        // Same navigation as the main grid, so a product opens identically from search results.
        storeSearchPagedAdapter.onItemClick = {
            val intent = Intent(this, StoreProductDetailsActivity::class.java)
            intent.putExtra("Child", child)
            intent.putExtra("storeProduct", it)
            intent.putExtra("vendorId", viewModel.vendorId)
            val now = Calendar.getInstance()
            intent.putExtra("attendance_date", now.timeInMillis)
            startActivity(intent)
        }

        // Only the keyboard's search action is handled: a blank query is consumed without
        // searching, while a non-blank one searches within the current categoryId and swaps the
        // search grid in; other actions return false so default handling runs.
        autoCompleteText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (autoCompleteText.text != null && !autoCompleteText.text.toString().isBlank()) {
                    viewModel.getStoreProductsBySearch(categoryId, autoCompleteText.text.toString())

                    isSearchOn = true
                    searchRecyclerView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    true
                } else {
                    true
                }
            } else {
                false
            }
        }

        // The button acts as a clear control: with text present it leaves search mode, empties the
        // field and restores the main grid; with empty text a click does nothing and no search is
        // started.
        btnSearch.setOnClickListener {
            val text = autoCompleteText.text.toString().trim { it <= ' ' }
            if (!TextUtils.isEmpty(text)) {
                isSearchOn = false
                autoCompleteText.setText("")
                btnSearch.setImageResource(R.drawable.vector_search)
                searchRecyclerView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }

        autoCompleteText.threshold = 1
        autoCompleteText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // The icon tracks the field, showing the cross while there is text to clear and the
            // search icon when it is empty.
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(s)) {
                    btnSearch?.setImageResource(R.drawable.btn_cross)
                } else {
                    btnSearch?.setImageResource(R.drawable.vector_search)
                }
            }
        })

        // Only onItemSelected does work; the click callback is empty.
        categorySpinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener,
            AdapterView.OnItemClickListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes the ViewModel's category list directly, which lines up
                // because the observer gives the spinner adapter the same list; position 2 selects
                // categories[2].id.
                if(viewModel.categories.value != null){
                    Logger.logger("onSpinnerClick position: $position")
                    categoryId = viewModel.categories.value!![position].id

                    // Choosing a category ends any search and shows the main grid again before
                    // products load.
                    if(isSearchOn) {
                        isSearchOn = false
                        autoCompleteText.setText("")
                        btnSearch.setImageResource(R.drawable.vector_search)
                        searchRecyclerView.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }

                    if(categoryId != 0L) viewModel.getProducts(categoryId)
                }

            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {}
        }
        // The listener is set before the adapter, so a selection dispatched when categories arrive
        // already reaches it.
        adapter = StoreCategorySpinnerAdapter(this, listOf())
        categorySpinner.adapter = adapter
    }

    /**
     * A non-cancelable notice with a single OK button that only dismisses it; it does not retry
     * the connection.
     */
    private fun checkNetworkConnection() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.network_connection_error))
        builder.setMessage(resources.getString(R.string.please_check_your_internet))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.ok), DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
        builder.create()
        builder.show()
    }

    override fun onResume() {
        super.onResume()

        // The cart count is reloaded each time the activity comes to the foreground.
        viewModel.loadCartCount(false)

        // The global flag is cleared before navigating so the redirect happens once;
        // FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP reuses an existing orders screen, and finish
        // removes this one.
        if(AppRennonor.isPaymentCompleted) {
            AppRennonor.isPaymentCompleted = false

            val intent = Intent(this, MyOrdersActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("payment_completed", "completed")
            intent.putExtra("vendorId",viewModel.vendorId)
            intent.putExtra("child_details", child)
            startActivity(intent)
            finish()
        }

        //refreshing categories when the launch time extra is more than 5 sec old
        val intent = intent
        // With an extra of 1,000,000 the threshold is 1,005,000; at now = 1,010,000 it is less, so
        // categories are saved; without the extra the threshold is 5000, so every resume triggers
        // it.
        val mLong = intent.getLongExtra("attendance_date", 0) + 5000
        val now = Calendar.getInstance()
        val mNow = now.timeInMillis

        if (mLong < mNow) {
            viewModel.saveStoreCategories()
        }

        viewModel.loadCart(child.id, loggedInUserId, vendorId)
    }

    /**
     * The badge views are looked up inside the cart item's custom action view.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_store, menu)

        val menuItem = menu.findItem(R.id.action_cart)
        // A custom action view does not route taps to onOptionsItemSelected by itself, so the
        // listener below forwards them.
        actionCartView = MenuItemCompat.getActionView(menuItem)
        textCartItemCount = actionCartView!!.findViewById(R.id.cart_badge)

        // Requested again here because counts delivered earlier found the badge views still null.
        viewModel.loadCartCount(false)

        actionCartView!!.setOnClickListener { this@StoreProductsListActivity.onOptionsItemSelected(menuItem) }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item, handled or not, returns true.
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            android.R.id.home -> {
                // The soft keyboard is hidden before finishing when the search field is still
                // attached to a window.
                if (autoCompleteText?.windowToken != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(autoCompleteText.windowToken, 0)
                }
                finish()
            }

            R.id.action_transaction_history -> {
                val intent = Intent(this, TransactionHistoryActivity::class.java)
                intent.putExtra("isStore", true)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            R.id.action_cart -> {
                // The cart screen opens only for a positive count; otherwise an empty-cart toast
                // is shown.
                if (viewModel.cartCount.value!! > 0) {
                    val intent = Intent(this, CartActivity::class.java)

                    intent.putExtra("child_details", child)
                    intent.putExtra("vendorId",viewModel.vendorId)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                    startActivity(intent)
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.cart_is_empty),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            R.id.action_my_orders -> {
                val intent = Intent(this, MyOrdersActivity::class.java)

                intent.putExtra("child_details", child)
                intent.putExtra("vendorId",viewModel.vendorId)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                startActivity(intent)
            }

            // Opens the store help page in the in-app web view with the help string as its tag.
            R.id.action_help -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra(
                    "link",
                    "https://portal.example/web/Info/StoreHelp"
                )

                intent.putExtra("tag_ids", application.resources.getString(R.string.help))
                startActivity(intent)
            }
        }
        return true
    }

    /**
     * Counts above 999 are capped, so 1200 shows "999"; 0 hides the badge and the visibility is
     * only changed when it differs.
     */
    private fun setUpBadge(integer: Int) {
        if (textCartItemCount != null) {
            if (integer == 0) {
                if (textCartItemCount!!.visibility != View.GONE) {
                    textCartItemCount!!.visibility = View.GONE
                }
            } else {
                textCartItemCount!!.text = (Math.min(integer, 999)).toString()
                if (textCartItemCount!!.visibility != View.VISIBLE) {
                    textCartItemCount!!.visibility = View.VISIBLE
                }
            }

            // When the flag is set the shake repeats indefinitely and restarts on every count
            // update, including a count of 0.
            if (viewModel.animateCartCount) {
                val shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake)
                shake.repeatCount = Animation.INFINITE

                actionCartView?.startAnimation(shake)
            }
        }
    }

    /**
     * Returning early leaves storeNormalFlow false, so the tour is offered again on a later
     * launch.
     */
    private fun setUpShowcase() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Logger.logger("lifecycle state= ${lifecycle.currentState}")
            return
        }
        // Two targets are shown in order: the cart menu item, then the overflow menu;
        // continueOnCancel moves on after a cancel, and a tap outside the outer circle counts as a
        // cancel.
        TapTargetSequence(this)
            .targets(
                TapTarget.forToolbarMenuItem(
                    toolbar, R.id.action_cart,
                    resources.getString(R.string.this_is_the_cart_icon),
                    resources.getString(R.string.cart_showcase_info)
                )
                    .dimColor(android.R.color.black)
                    .textColor(android.R.color.white)
                    .cancelable(true).descriptionTextColor(R.color.white)
                    .transparentTarget(true)
                    .id(R.id.action_cart),

                TapTarget.forToolbarOverflow(
                    toolbar,
                    resources.getString(R.string.this_will_show_more_options_normal_flow),
                    resources.getString(R.string.normal_more_option_showcase_info)
                )
                    .dimColor(android.R.color.black)
                    .textColor(android.R.color.white)
                    .cancelable(true)
                    .descriptionTextColor(R.color.white)
                    .id(R.id.action_logout)
            )
            .considerOuterCircleCanceled(true)
            .continueOnCancel(true)
            .listener(object : TapTargetSequence.Listener {
                // Only a finished sequence marks the tour as seen; per-step and cancel callbacks
                // do nothing.
                override fun onSequenceFinish() {
                    val userPreferenceManager = UserPreferenceManager.forUser(loggedInUserId, this@StoreProductsListActivity)
                    userPreferenceManager.storeNormalFlow = true
                }

                override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {

                }

                override fun onSequenceCanceled(lastTarget: TapTarget) {

                }
            })
            .start()
    }

    /**
     * The first back press from search mode returns to the main grid but leaves the query and
     * cross icon in place; the next one finishes.
     */
    override fun onBackPressed() {
        if(isSearchOn) {
            isSearchOn = false
            searchRecyclerView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            finish()
        }
    }

    /**
     * Lays items out two per row; an IndexOutOfBoundsException from a layout pass is caught and
     * logged, and that pass is dropped instead of crashing.
     */
    inner class WrapContentLinearLayoutManager : GridLayoutManager(this@StoreProductsListActivity, 2) {
        override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
                Logger.logger(Unit.toString())
            }
        }
    }
}
