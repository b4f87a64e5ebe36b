/*
 * Holds the store screen's state for one user, child and vendor, and exposes it as LiveData for
 * categories, products, paged product lists, cart count, a busy flag and error text. Categories
 * and products come from storeTask, background StoreTask jobs run through TaskExecutor, and the
 * per-user SQLite helper. Each listener writes its results to the database and then posts to
 * LiveData. Every backing MutableLiveData is created only when its public getter is first read, so
 * the observer must read the getters before any load call, or the `?.` posts are dropped.
 * Coroutines run on the main dispatcher under sJob.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.async.StoreTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.models.StoreProductDataSourceFactory
import com.rennonor.SchoolDiary.models.StoreProductSearchDataSourceFactory
import com.rennonor.SchoolDiary.pojo.StoreCategory
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.toJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class StoreViewModel(
    application: Application, val forUserId: Long,
    val childId: Long, val vendorId: Long, var loadCart: Boolean
) : AndroidViewModel(application), CoroutineScope {
    /**
     * A supervisor job, so a failed child coroutine does not cancel the others; onCleared cancels
     * its children.
     */
    val sJob: Job = SupervisorJob()
    private val storeTask: IEcommerceStoreTask =
        (application as AppRennonor).dataTasksComponent.ecommerceStoreTask
    private var _categories: MutableLiveData<ArrayList<StoreCategory>>? = null
    private var _error: MutableLiveData<String>? = null
    private var _dataInserting: MutableLiveData<Boolean>? = null
    private var _storeProducts: MutableLiveData<List<StoreProduct>>? = null
    val categories: LiveData<ArrayList<StoreCategory>>
        get() {
            if (_categories == null) {
                _categories = MutableLiveData()
            }
            return _categories!!
        }

    val error: LiveData<String>
        get() {
            if (_error == null) {
                _error = MutableLiveData()
            }

            return _error!!
        }

    /**
     * The busy flag stays true until the save returns, then categories are reloaded whether or not
     * the save succeeded.
     */
    fun saveStoreCategories() {
        _dataInserting?.postValue(true)
        launch {
            val res = storeTask.saveStoreCategoeries(forUserId, vendorId, childId)
            _dataInserting?.postValue(false)
            loadStoreCategories()
            // Both Result.Error and Result.Exception end in the same generic message.
            if (res is Result.Error || res is Result.Exception)
                _error?.postValue("Error occured")
        }
    }

    fun loadStoreCategories() {
        _categories?.postValue(storeTask.getAllStoreCategories(forUserId, vendorId, childId))
    }

    /**
     * Reads the category's products from the local database only; a position outside the posted
     * list, or no list yet, does nothing.
     */
    fun loadStoreProductsForCategory(position: Int) {
        _categories?.value?.getOrNull(position)?.let {
            val products = AppRennonor.getSqliteHelper(forUserId).mOpenHelper
                .getAllProduct(false, it.id, childId, vendorId)
            _storeProducts?.postValue(products)
        }
    }

    /**
     * Same lookup as loadStoreProductsForCategory, but fetches from the server; the busy flag is
     * cleared by getAllProductDataListener.
     */
    fun loadStoreProductsForCategoryFromApi(position: Int) {
        _categories?.value?.getOrNull(position)?.let {
            _dataInserting?.postValue(true)

            TaskExecutor.execute(
                StoreTask.GetAllProductsTask(
                    getApplication<Application>(),
                    getAllProductDataListener,
                    childId, it.id,
                    forUserId, vendorId
                )
            )
        }
    }

    private val getAllProductDataListener = object : CustomListener.StringListener {
        // The JSON array is stored locally and posted; a null or empty result only clears the busy
        // flag.
        override fun onSuccess(response: String, userId: Long) {
            val sOpenHelper = AppRennonor.getSqliteHelper(userId).mOpenHelper
            val productsList: List<StoreProduct>? =
                Gson().fromJson<List<StoreProduct>>(response, object : TypeToken<List<StoreProduct>>() {}.type)
            if (!productsList.isNullOrEmpty()) {
                sOpenHelper.addAllStoreProduct(productsList, childId, true, vendorId)
                _storeProducts?.postValue(productsList)
                // loadCart is cleared before the fetch, so the cart is synced only after the first
                // successful product load. In that case the busy flag stays true until
                // getAllCartProductListener clears it.
                if (loadCart) {
                    loadCart = false
                    TaskExecutor.execute(
                        StoreTask.GetAllCartProductTask(
                            getApplication<Application>(), getAllCartProductListener, childId, userId, vendorId
                        )
                    )
                } else
                    _dataInserting?.postValue(false)
            } else
                _dataInserting?.postValue(false)
        }

        // Unlike the cart listener, an unauthorized product fetch posts no error text.
        override fun onUnauthorized() {
            _dataInserting?.postValue(false)
        }

        override fun onError(msg: String?) {
            _dataInserting?.postValue(false)
            _error?.postValue(
                msg ?: getApplication<AppRennonor>().resources.getString(R.string.msg_no_data_found)
            )
        }
    }

    /**
     * Read by the cart-count observer to decide whether to animate; loadCartCount sets it before
     * posting.
     */
    var animateCartCount = false
    private var _cartCount: MutableLiveData<Int>? = null
    val cartCount: LiveData<Int>
        get() {
            if (_cartCount == null) {
                _cartCount = MutableLiveData()
                // Seeds the count with 0 using setValue, so this getter must first be read on the
                // main thread.
                _cartCount?.value = 0
            }
            return _cartCount!!
        }

    /**
     * The count comes from the database, so it reflects what the cart listener last wrote for this
     * child and vendor.
     */
    fun loadCartCount(animate: Boolean) {
        val mCount = AppRennonor.getSqliteHelper(forUserId).mOpenHelper.getCartCount(childId,vendorId)
        animateCartCount = animate
        _cartCount?.postValue(mCount)
    }

    val dataInserting: LiveData<Boolean>
        get() {
            if (_dataInserting == null) {
                _dataInserting = MutableLiveData()
            }

            return _dataInserting!!

        }
    val storeProducts: LiveData<List<StoreProduct>>
        get() {
            if (_storeProducts == null) {
                _storeProducts = MutableLiveData()
            }

            return _storeProducts!!

        }

    /**
     * The task gets the arguments passed here, but getAllCartProductListener writes rows using
     * this model's childId and vendorId and the user id the task hands back.
     */
    fun loadCart(childId: Long, forUserId: Long, vendorId: Long) {
        TaskExecutor.execute(
            StoreTask.GetAllCartProductTask(
                getApplication<Application>(), getAllCartProductListener, childId, forUserId, vendorId
            )
        )
    }

    private val getAllCartProductListener = object : CustomListener.StringListener {
        // A non-empty list updates the stored products and adds them to the cart; a null or empty
        // list empties this child's and vendor's cart. Either way the busy flag clears and the
        // count is refreshed without animation.
        override fun onSuccess(response: String, userId: Long) {
            val productList =
                Gson().fromJson<List<StoreProduct>>(response, object : TypeToken<List<StoreProduct>>() {}.type)
            Logger.logger("getAllCartProductListener ${productList?.toJson()}")
            val mOpenHelper = AppRennonor.getSqliteHelper(userId).mOpenHelper
            if (!productList.isNullOrEmpty()) {
                mOpenHelper.updateProduct(productList, childId, vendorId)
                mOpenHelper.addAllProductToCart(productList, childId, vendorId)
            } else {
                mOpenHelper.removeAllProductFromCart(childId, vendorId)
            }
            _dataInserting?.postValue(false)
            loadCartCount(false)
        }

        override fun onUnauthorized() {
            _dataInserting?.postValue(false)
            _error?.postValue(getApplication<AppRennonor>().resources.getString(R.string.unauthorized_access))
        }

        override fun onError(msg: String?) {
            _dataInserting?.postValue(false)
            _error?.postValue(
                msg ?: getApplication<AppRennonor>().resources.getString(R.string.msg_no_data_found)
            )
        }
    }

    /**
     * Each paged list is built once on first access and then re-fed by invalidating its factory.
     */
    private var _itemPagedList: LiveData<PagedList<StoreProduct>>? = null
    private var _searchItemPagedList: LiveData<PagedList<StoreProduct>>? = null
    private val dataSourceFactory: StoreProductDataSourceFactory =
        StoreProductDataSourceFactory(forUserId, childId, vendorId)
    private val dataSourceFactoryForSearch: StoreProductSearchDataSourceFactory =
        StoreProductSearchDataSourceFactory(forUserId, childId, vendorId)

    val searchItemPagedList: LiveData<PagedList<StoreProduct>>
        get() {
            if (_searchItemPagedList == null) {

                // Pages of 50 with placeholders off, so the list only grows as pages load.
                val pagedListConfig = PagedList.Config.Builder()
                    .setEnablePlaceholders(false)
                    .setPageSize(50).build()
                _searchItemPagedList =
                    LivePagedListBuilder<Int, StoreProduct>(dataSourceFactoryForSearch, pagedListConfig).build()
            }

            return _searchItemPagedList!!
        }

    val itemPagedList: LiveData<PagedList<StoreProduct>>
        get() {
            if (_itemPagedList == null) {

                val pagedListConfig = PagedList.Config.Builder()
                    .setEnablePlaceholders(false)
                    .setPageSize(50).build()
                _itemPagedList =
                    LivePagedListBuilder<Int, StoreProduct>(dataSourceFactory, pagedListConfig).build()
            }

            return _itemPagedList!!
        }

    /**
     * categoryId is set before invalidate() so the factory holds the new filter when it is
     * invalidated. Both flag posts happen in one call, and postValue delivers only the latest
     * pending value, so observers may see just false.
     */
    fun getProducts(categoryId: Long) {
        _dataInserting?.postValue(true)
        dataSourceFactory.categoryId = categoryId
        dataSourceFactory.invalidate()
        this._dataInserting?.postValue(false)
    }

    /**
     * Category and query are both set before invalidate(), as in getProducts.
     */
    fun getStoreProductsBySearch(categoryId: Long, query: String) {
        _dataInserting?.postValue(true)
        dataSourceFactoryForSearch.categoryId = categoryId
        dataSourceFactoryForSearch.query = query
        dataSourceFactoryForSearch.invalidate()
        this._dataInserting?.postValue(false)
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    /**
     * Cancels running coroutines such as saveStoreCategories but leaves sJob usable; TaskExecutor
     * jobs are not tied to it.
     */
    override fun onCleared() {
        sJob.cancelChildren()
        super.onCleared()
    }
}
