/*
 * Shows a bottom sheet where each unit of a kit product gets its own row for choosing size and
 * color variants, then writes the resulting quantities to the cart. onCreateView reads the
 * product, starting sku, quantity and mode from the arguments. onViewCreated loads the product and
 * its skus from StoreQueries, derives the attribute list and fills dataSource with one sku per
 * unit. The inner adapter draws each row and, through onAttributeSelectionChanged, swaps a row's
 * sku when a selector value changes. onDoneClick merges the rows with the existing cart counts and
 * sends them through StoreService.modifyCart, calling the Listener on success.
 */
package com.rennonor.SchoolDiary.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.StoreProductColorSelectorAdapter
import com.rennonor.SchoolDiary.adapter.StoreProductSizeSelectorAdapter
import com.rennonor.SchoolDiary.datalayer.StoreQueries
import com.rennonor.SchoolDiary.datalayer.models.StoreProductAttribute
import com.rennonor.SchoolDiary.datalayer.models.StoreProductV2
import com.rennonor.SchoolDiary.datalayer.models.StoreSku
import com.rennonor.SchoolDiary.pojo.CartAdd
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.StoreService
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment is its own CoroutineScope, so work started by onDoneClick is tied to sJob and ends
 * when onDestroy cancels it.
 */
class CartCustomizeKitListDialogFragment : BottomSheetDialogFragment(), CoroutineScope {
    private var mListener: Listener? = null
    /**
     * A SupervisorJob, so one failing child coroutine does not cancel the others or the scope.
     */
    private val sJob: Job = SupervisorJob()
    /**
     * Coroutines launched without an explicit dispatcher run on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.plus(sJob)

    /**
     * Set only from the arguments in onCreateView; without arguments it stays unset and later
     * reads throw.
     */
    private lateinit var mode: Mode
    private lateinit var skus: List<StoreSku>
    /**
     * One entry per unit of the kit, indexed by adapter position; entries are replaced, not
     * mutated, when a selection changes.
     */
    private lateinit var dataSource: ArrayList<StoreSku>
    private lateinit var selectedSku: StoreSku
    /**
     * Each product attribute found on at least one sku, paired with its distinct values in
     * first-seen order.
     */
    private lateinit var attributes: ArrayList<Pair<StoreProductAttribute, List<String>>>
    private var productId: Long = 0L
    /**
     * In CUSTOMIZE mode this is the cart sku being replaced by the rows.
     */
    var selectedSkuId: Long = 0L
    val storeQueries = StoreQueries()
    /**
     * Read once, when the fragment instance is constructed.
     */
    val loggedInUserId = AppRennonor.getLoggedInUserId()
    private var quantity: Int = 1
    var vendorId: Long = 0L
    var childId: Long = 0L
    private lateinit var storeProduct : StoreProductV2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            productId = it.getLong(ARG_PRODUCT_ID, 0L)
            selectedSkuId = it.getLong(ARG_SKU_ID, 0L)
            quantity = it.getInt(ARG_QUANTITY, 1)
            vendorId = it.getLong(ARG_VENDOR_ID, 0L)
            childId = it.getLong(ARG_CHILD_ID, 0L)
            // A missing mode argument makes this cast throw.
            mode = it.getSerializable(ARG_MODE) as Mode
            Logger.logger("mode: $mode")
        }
        return inflater.inflate(R.layout.fragment_cartcustomizekitlistitem_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both queries run synchronously on the main thread before any row is built.
        storeProduct = storeQueries.getKitProduct(loggedInUserId, productId)
        skus = storeQueries.getKitSkusForProduct(loggedInUserId, productId)
        attributes = arrayListOf()
        // Flattens every sku's attributes into (id, value) pairs; skus S/Red and M/Red give
        // (size,S), (color,Red), (size,M), (color,Red).
        val allAttributes = skus.flatMap { sku -> sku.attributes.map { attribute -> Pair(attribute.id, attribute.value) } }
        // Attribute ids that storeProduct does not define are dropped, so they never get a
        // selector or count toward the error text.
        allAttributes.groupBy { it.first }.forEach { (attributeId, attributeValuePairs) ->
            storeProduct.attributes.find { it.id == attributeId }?.let { attributeV2 ->
                val distinctAttributeValues = attributeValuePairs.map { it.second }.distinct()
                attributes.add(Pair(attributeV2, distinctAttributeValues))
            }
        }
        // Throws if selectedSkuId is not among the loaded skus.
        selectedSku = skus.first { sku -> sku.id == selectedSkuId }
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        // The adapter reads dataSource only when the list lays out, after this method has assigned
        // it below.
        requireView().findViewById<RecyclerView>(R.id.list).adapter = CartCustomizeKitListItemAdapter(3)
        dataSource = arrayListOf()
        // With exactly one "default" sku every row starts from it; with none or several, rows
        // start from the selected sku. Quantity 3 gives three rows.
        if (skus.count { it.type == "default" } == 1) {
            for (i in 0 until quantity) {
                // copy gives each row its own object.
                dataSource.add(skus.first { it.type == "default" }.copy())
            }
        } else {
            for (i in 0 until quantity) {
                dataSource.add(selectedSku.copy())
            }
        }
        view.findViewById<TextView>(R.id.title).text = if (mode == Mode.ADD) "Add" else "Customize"
        view.findViewById<MaterialButton>(R.id.doneButton).setOnClickListener { onDoneClick() }
        view.findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener { dismiss() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is preferred over the host activity; if neither implements Listener,
        // success is not reported.
        if (parentFragment != null && parentFragment is Listener) {
            mListener = parentFragment as Listener?
        } else if (context is Listener) {
            mListener = context
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    override fun onDestroy() {
        // Cancels a cart request still in flight, so no UI work runs after the dialog is gone.
        sJob.cancel()
        super.onDestroy()
    }

    interface Listener {
        /**
         * Called after the cart update succeeds, just before the dialog dismisses itself.
         */
        fun onSuccess()
    }

    enum class Mode {
        ADD, CUSTOMIZE
    }

    /**
     * One row: product image, title, price, an error line and up to two attribute selectors with
     * headers.
     */
    private inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_cartcustomizekitlistitem_list_dialog_item, parent, false)) {
        internal val title: TextView = itemView.findViewById(R.id.skuTitle)
        internal val image: ImageView = itemView.findViewById(R.id.skuImage)
        internal val attributesHeader1: TextView = itemView.findViewById(R.id.attributesHeader1)
        internal val attributesRecyclerView1: RecyclerView = itemView.findViewById(R.id.attributesRecyclerView1)
        internal val attributesHeader2: TextView = itemView.findViewById(R.id.attributesHeader2)
        internal val attributesRecyclerView2: RecyclerView = itemView.findViewById(R.id.attributesRecyclerView2)
        internal val productPrice: TextView = itemView.findViewById(R.id.productPrice)
        internal val errorText: TextView = itemView.findViewById(R.id.errorText)

    }

    private inner class CartCustomizeKitListItemAdapter internal constructor(private val mItemCount: Int) : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Replaces the row's sku with the first sku that keeps the row's other attribute values
         * and has the new value. Row S/Red picking Blue looks for S/Blue; if none exists it falls
         * back to the first Blue sku, say M/Blue, and throws if no sku has Blue.
         */
        val onAttributeSelectionChanged: (skuIndex: Int, attributeId: Long, selectedValue: String) -> Unit = { index, attributeId, selectedValue ->
            val skuToUpdate = dataSource[index]
            dataSource[index] = skus.firstOrNull { availableSku ->
                attributes.filter { attributePair -> attributePair.first.id != attributeId }.all { attributePair ->
                    val selectedAttributeValue = skuToUpdate.attributes.firstOrNull { it.id == attributePair.first.id }?.value
                    // Every other attribute must have a value on the row's current sku, and the
                    // candidate must carry that same value.
                    selectedAttributeValue != null && availableSku.attributes.any { it.id == attributePair.first.id && it.value == selectedAttributeValue }
                } && availableSku.attributes.any { it.id == attributeId && it.value == selectedValue }
            } ?: skus.first { availableSku -> availableSku.attributes.any { it.id == attributeId && it.value == selectedValue } }
            notifyItemChanged(index)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        /**
         * Each bind reads dataSource again, so a notifyItemChanged after a swap redraws the row
         * with the new sku.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val sku = dataSource[position]
            (sku.media.firstOrNull() ?: storeProduct.media.firstOrNull())?.let {
                Glide.with(holder.image.context).load(it).into(holder.image)
            } ?: run {
                holder.image.setImageResource(R.drawable.no_media)
            }
            holder.productPrice.text = IOUtils.getFormatedAmount(context, sku.price, loggedInUserId)
            holder.title.text = storeProduct.title
            // A "dummy" sku stands for an unfinished selection; its row shows the prompt and
            // onDoneClick refuses to submit.
            if (sku.type == "dummy") {
                holder.errorText.text = errorTextForDummySku
                holder.errorText.visibility = View.VISIBLE
            } else {
                holder.errorText.visibility = View.GONE
            }
            // Holders are recycled, so each layout manager is created only once per holder.
            if (holder.attributesRecyclerView1.layoutManager == null) {
                holder.attributesRecyclerView1.layoutManager = LinearLayoutManager(holder.attributesRecyclerView1.context, LinearLayoutManager.HORIZONTAL, false)
            }
            if (holder.attributesRecyclerView2.layoutManager == null) {
                holder.attributesRecyclerView2.layoutManager = LinearLayoutManager(holder.attributesRecyclerView1.context, LinearLayoutManager.HORIZONTAL, false)
            }
            // Only "size" and "color" attributes get selectors, at most two, in the order of
            // attributes; the first fills slot one and the second fills slot two.
            attributes.filter { it.first.type == "size" || it.first.type == "color" }.take(2).forEachIndexed { innerIndex, it ->
                val attributeId = it.first.id
                // Null when the row's sku has no value for this attribute.
                val selectedAttributeValue = sku.attributes.firstOrNull { it.id == attributeId }?.value
                // Every distinct value is listed; unavailable ones are passed separately, and a
                // dummy row passes null instead of a list.
                val attributeValues = it.second
                // Values of this attribute that no sku offers together with the other attributes selected on this sku
                val unavailabeValues = when (sku.type) {
                    "dummy" -> null
                    else -> it.second.filter { value ->
                        skus.any { availableSku ->
                            attributes.filter { attributePair -> attributePair.first.id != attributeId }.all { attributePair ->
                                val otherAttributeValue = sku.attributes.firstOrNull { it.id == attributePair.first.id }?.value
                                selectedAttributeValue != null && availableSku.attributes.any { it.id == attributePair.first.id && it.value == otherAttributeValue }
                            } && availableSku.attributes.any { it.id == attributeId && it.value == value }
                        }.not()
                    }
                }
                when (innerIndex) {
                    0 -> {
                        holder.attributesHeader1.visibility = View.VISIBLE
                        holder.attributesRecyclerView1.visibility = View.VISIBLE
                        holder.attributesHeader1.text = it.first.name
                        if (it.first.type == "size") {
                            // holder.adapterPosition becomes the skuIndex the selector reports
                            // back, so a click replaces this row's dataSource entry.
                            holder.attributesRecyclerView1.adapter = StoreProductSizeSelectorAdapter(holder.adapterPosition, attributeId, selectedAttributeValue, attributeValues, onAttributeSelectionChanged, unavailabeValues)
                            // The selector class's shared scrollToPosition is applied to this row
                            // and then reset to 0, so only one bind uses it.
                            holder.attributesRecyclerView1.layoutManager?.scrollToPosition(StoreProductSizeSelectorAdapter.scrollToPosition)
                            StoreProductSizeSelectorAdapter.scrollToPosition = 0
                        } else {
                            holder.attributesRecyclerView1.adapter = StoreProductColorSelectorAdapter(holder.adapterPosition, attributeId, selectedAttributeValue, attributeValues, onAttributeSelectionChanged, unavailabeValues)
                            holder.attributesRecyclerView1.layoutManager?.scrollToPosition(StoreProductColorSelectorAdapter.scrollToPosition)
                            StoreProductColorSelectorAdapter.scrollToPosition = 0
                        }
                    }
                    1 -> {
                        holder.attributesHeader2.visibility = View.VISIBLE
                        holder.attributesRecyclerView2.visibility = View.VISIBLE
                        holder.attributesHeader2.text = it.first.name
                        if (it.first.type == "size") {
                            holder.attributesRecyclerView2.adapter = StoreProductSizeSelectorAdapter(holder.adapterPosition, attributeId, selectedAttributeValue, attributeValues, onAttributeSelectionChanged, unavailabeValues)
                            holder.attributesRecyclerView2.layoutManager?.scrollToPosition(StoreProductSizeSelectorAdapter.scrollToPosition)
                            StoreProductSizeSelectorAdapter.scrollToPosition = 0
                        } else {
                            holder.attributesRecyclerView2.adapter = StoreProductColorSelectorAdapter(holder.adapterPosition, attributeId, selectedAttributeValue, attributeValues, onAttributeSelectionChanged, unavailabeValues)
                            holder.attributesRecyclerView2.layoutManager?.scrollToPosition(StoreProductColorSelectorAdapter.scrollToPosition)
                            StoreProductColorSelectorAdapter.scrollToPosition = 0
                        }
                    }
                }
            }
        }

        /**
         * One row per unit in dataSource.
         */
        override fun getItemCount(): Int {
            return dataSource.size
        }

    }

    private fun onDoneClick() {
        // Any dummy row blocks the submit; the rows already show why.
        if (dataSource.any { it.type == "dummy" }) {
            return
        }
        // The cart count query runs on the IO dispatcher.
        launch(Dispatchers.IO) {
            val cartSkuCount = storeQueries.getCartSkuCount(loggedInUserId, childId, vendorId)
            val retrofit = (AppRennonor.getAppContext() as AppRennonor).netComponent.getRetrofit()
            // Rows are grouped by sku id into one CartAdd each; rows [A, A, B] give A×2 and B×1.
            val cartAdds = ArrayList(dataSource.groupBy { it.id }.entries.map {
                CartAdd().apply {
                    this.childId = this@CartCustomizeKitListDialogFragment.childId
                    quantity = it.value.size
                    skuId = it.key
                }
            })
            if (mode == Mode.CUSTOMIZE) {
                // When no row keeps the original sku, it is still sent, with quantity 0.
                if (cartAdds.none { it.skuId == selectedSkuId }) {
                    cartAdds.add(CartAdd().apply {
                        childId = this@CartCustomizeKitListDialogFragment.childId
                        quantity = 0
                        skuId = selectedSkuId
                    })
                }
            }
            // Adds the quantities already in the cart for the same skus, so totals are sent. In
            // ADD mode, cart A:1 plus row A gives A:2. In CUSTOMIZE, the original sku's own cart
            // count is skipped, since the rows replace it.
            cartSkuCount.filter { if (mode == Mode.ADD) true else it.skuId != selectedSkuId }.forEach { cartSkuCount ->
                cartAdds.firstOrNull { cartAdd -> cartAdd.skuId == cartSkuCount.skuId }?.let {
                    it.quantity += cartSkuCount.count
                }
            }
            // Progress, the request and the result handling all run on the main thread.
            withContext(Dispatchers.Main) {
                view?.let {
                    it.findViewById<ProgressView>(R.id.progressView).start()
                    it.findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
                }
                val service = retrofit.create(StoreService::class.java)
                // Keeps the dialog from being dismissed while the request is awaited.
                isCancelable = false
                val result = service.modifyCart(loggedInUserId, vendorId, cartAdds).awaitResultNullable()
                isCancelable = true
                view?.let {
                    it.findViewById<ProgressView>(R.id.progressView).stop()
                    it.findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                }
                // On any result other than Ok a toast is shown and the dialog stays open with its
                // rows, so the user can press Done again.
                when (result) {
                    is NullableResult.Ok -> {
                        mListener?.onSuccess()
                        dismiss()
                    }
                    else -> {
                        Toast.makeText(context, R.string.oops_something_went_wrong_please_try_again_later, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Computed once, on the first bind of a dummy row. It counts every attribute, not only those
     * with selectors; Size, Color and Fit give "Please select Size, Color and Fit".
     */
    private val errorTextForDummySku by lazy {
        when {
            attributes.size == 0 -> "Please select a variant"
            attributes.size == 1 -> "Please select ${attributes.first().first.name}"
            else -> "Please select ${TextUtils.join(", ", attributes.take(attributes.size - 1).map { it.first.name })} and ${attributes.last().first.name}"
        }
    }

    companion object {
        private const val ARG_PRODUCT_ID = "product_id"

        private const val ARG_SKU_ID = "sku_id"

        private const val ARG_QUANTITY = "quantity"

        private const val ARG_VENDOR_ID = "vendor_id"

        private const val ARG_CHILD_ID = "child_id"

        private const val ARG_MODE = "mode"

        /**
         * Opens in CUSTOMIZE mode with one row per unit already in the cart.
         */
        fun newInstanceForCustomize(childId: Long, vendorId: Long, skuId: Long, productId: Long, quantity: Int): CartCustomizeKitListDialogFragment {
            val fragment = CartCustomizeKitListDialogFragment()
            val args = Bundle()
            args.putLong(ARG_CHILD_ID, childId)
            args.putLong(ARG_VENDOR_ID, vendorId)
            args.putLong(ARG_SKU_ID, skuId)
            args.putLong(ARG_PRODUCT_ID, productId)
            args.putInt(ARG_QUANTITY, quantity)
            args.putSerializable(ARG_MODE, Mode.CUSTOMIZE)
            fragment.arguments = args
            return fragment
        }

        /**
         * Opens in ADD mode with a single row.
         */
        fun newInstanceForAdd(childId: Long, vendorId: Long, skuId: Long, productId: Long): CartCustomizeKitListDialogFragment {
            val fragment = CartCustomizeKitListDialogFragment()
            val args = Bundle()
            args.putLong(ARG_CHILD_ID, childId)
            args.putLong(ARG_VENDOR_ID, vendorId)
            args.putLong(ARG_SKU_ID, skuId)
            args.putLong(ARG_PRODUCT_ID, productId)
            args.putInt(ARG_QUANTITY, 1)
            args.putSerializable(ARG_MODE, Mode.ADD)
            fragment.arguments = args
            return fragment
        }
    }
}
