/*
 * Collects delivery details for a redemption and hands them to a navigator, or hands over an
 * all-null delivery when the user leaves every field blank and confirms skipping. Four text fields
 * are checked when they lose focus and again on confirm. Four spinners form a cascade of province,
 * city, district and sub-district. Provinces and their cities arrive in one request, while
 * districts and then sub-districts with postal codes are fetched as each level is chosen. Choosing
 * a level empties every level below it, and a reply is applied only if the choices it was asked
 * for are still selected.
 */
package mobi.quarador.music.standard.redemption

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import quarador.android.a637.R

import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.util.DialogUtil
import mobi.quarador.music.standard.util.extendobject.CustomSpinner
import mobi.quarador.music.standard.util.extendobject.EmailTransformationMethod

import org.apache.commons.validator.routines.EmailValidator

/**
 * Also acts as the focus listener for the four text fields, so leaving a field validates just that
 * field.
 */
class RedemptionInfoFragment : Fragment(), View.OnFocusChangeListener {
    private lateinit var scrollView: ScrollView
    private lateinit var deliveryNoteView: TextView
    private lateinit var nameEdit: EditText
    private lateinit var emailEdit: EditText
    private lateinit var phoneEdit: EditText
    private lateinit var addressEdit: EditText
    private lateinit var postalView: TextView
    private lateinit var errorNameView: TextView
    private lateinit var errorEmailView: TextView
    private lateinit var errorPhoneView: TextView
    private lateinit var errorAddressView: TextView
    private lateinit var provinceSpinner: CustomSpinner
    private lateinit var citySpinner: CustomSpinner
    private lateinit var districtSpinner: CustomSpinner
    private lateinit var subDistrictSpinner: CustomSpinner
    private lateinit var provinceLayout: RelativeLayout
    private lateinit var cityLayout: RelativeLayout
    private lateinit var districtLayout: RelativeLayout
    private lateinit var subDistrictLayout: RelativeLayout
    private lateinit var provinceProgress: ProgressBar
    private lateinit var districtProgress: ProgressBar

    private lateinit var errorProvinceView: TextView
    private lateinit var errorCityView: TextView
    private lateinit var errorDistrictView: TextView
    private lateinit var errorSubDistrictView: TextView

    private var provinceAdapter: ArrayAdapter<String>? = null
    private var cityAdapter: ArrayAdapter<String>? = null
    private var districtAdapter: ArrayAdapter<String>? = null
    private var subDistrictAdapter: ArrayAdapter<String>? = null

    /**
     * Backing lists of the spinner adapters. They are only changed in place and never reassigned,
     * because each adapter keeps the list it was built with. Index 0 is always a placeholder, so
     * position 0 means nothing is chosen.
     */
    private var provinces = arrayListOf("")
    private var cities = arrayListOf("")
    private var districts = arrayListOf("")
    private var subDistricts = arrayListOf("")
    /**
     * Lookup tables filled from server replies. Cities come from the province table without a
     * further request; the postal table maps each sub-district to its postal codes.
     */
    private var citiesByProvince = HashMap<String,List<String>>()
    private var districtsByCity = HashMap<String,List<String>>()
    private var postalByDistrict = HashMap<String,List<String>>()

    /**
     * Last names chosen at each level, or EMPTY_VALUE when the placeholder is selected.
     */
    private var provinceName = ""
    private var cityName = ""
    private var districtName = ""

    /**
     * Holds the same map object that the province reply delivered. The city lookup keeps its own
     * copy, so clearing this map does not empty it.
     */
    private var cachedMap: HashMap<*,*>? = null

    @JvmField var navigator: RedemptionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only binds views here; texts, listeners and adapters are set up in onViewCreated once
        // every lateinit view exists.
        val view = inflater.inflate(R.layout.redemption_info, container, false)

        scrollView = view.findViewById(R.id.scrollView)
        deliveryNoteView = view.findViewById(R.id.tvDeliveryNote)

        nameEdit = view.findViewById(R.id.etName)
        emailEdit = view.findViewById(R.id.etEmail)
        emailEdit.transformationMethod = EmailTransformationMethod()
        phoneEdit = view.findViewById(R.id.etPhone)

        provinceLayout = view.findViewById(R.id.rlProvince)
        cityLayout = view.findViewById(R.id.rlCity)
        districtLayout = view.findViewById(R.id.rlDistrict)
        subDistrictLayout = view.findViewById(R.id.rlSubDistrict)

        provinceSpinner = view.findViewById(R.id.spProvince)
        citySpinner = view.findViewById(R.id.spCity)
        districtSpinner = view.findViewById(R.id.spDistrict)
        subDistrictSpinner = view.findViewById(R.id.spSubDistrict)

        provinceProgress = view.findViewById(R.id.pbProvince)
        districtProgress = view.findViewById(R.id.pbDistrict)

        addressEdit = view.findViewById(R.id.etAddress)
        postalView = view.findViewById(R.id.tvPostal)

        errorNameView = view.findViewById(R.id.tvErrorName)
        errorEmailView = view.findViewById(R.id.tvErrorEmail)
        errorPhoneView = view.findViewById(R.id.tvErrorPhone)
        errorProvinceView = view.findViewById(R.id.tvErrorProvince)
        errorCityView = view.findViewById(R.id.tvErrorCity)
        errorDistrictView = view.findViewById(R.id.tvErrorDistrict)
        errorSubDistrictView = view.findViewById(R.id.tvErrorSubDistrict)
        errorAddressView = view.findViewById(R.id.tvErrorAddress)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every error label starts with its "field is required" text. validateEmail later swaps
        // the email label's text depending on whether the field is empty.
        errorNameView.text = getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputName))
        errorEmailView.text = getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputEmail))
        errorPhoneView.text = getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputPhone))
        errorProvinceView.text = getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputProvince))
        errorCityView.text = getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputCity))
        errorDistrictView.text = getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputDistrict))
        errorSubDistrictView.text = getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputSubdistrict))
        errorAddressView.text = getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputAddress))

        nameEdit.onFocusChangeListener = this
        emailEdit.onFocusChangeListener = this
        phoneEdit.onFocusChangeListener = this
        addressEdit.onFocusChangeListener = this

        // The adapters wrap the existing lists, so lists that survived an earlier view are shown
        // again without a new request.
        provinceAdapter = ArrayAdapter(activity, R.layout.spinner_text_view, provinces)
        cityAdapter = ArrayAdapter(activity, R.layout.spinner_text_view, cities)
        districtAdapter = ArrayAdapter(activity, R.layout.spinner_text_view, districts)
        subDistrictAdapter = ArrayAdapter(activity, R.layout.spinner_text_view, subDistricts)

        provinceSpinner.adapter = provinceAdapter
        citySpinner.adapter = cityAdapter
        districtSpinner.adapter = districtAdapter
        subDistrictSpinner.adapter = subDistrictAdapter

        // One handler serves all four spinners, since opening any of them only closes the
        // keyboard.
        val spinnerEventsListener = SpinnerEventsHandler(this)
        provinceSpinner.setSpinnerEventsListener(spinnerEventsListener)
        citySpinner.setSpinnerEventsListener(spinnerEventsListener)
        districtSpinner.setSpinnerEventsListener(spinnerEventsListener)
        subDistrictSpinner.setSpinnerEventsListener(spinnerEventsListener)

        provinceSpinner.onItemSelectedListener = ProvinceSelectionListener(this)
        citySpinner.onItemSelectedListener = CitySelectionListener(this)
        districtSpinner.onItemSelectedListener = DistrictSelectionListener(this)
        subDistrictSpinner.onItemSelectedListener = SubDistrictSelectionListener(this)

        // A size of 1 means only the placeholder is present, so provinces were never loaded. All
        // levels stay disabled until the reply arrives.
        if (provinces.size <= 1) {
            provinceProgress.visibility = View.VISIBLE
            provinceSpinner.isEnabled = false
            citySpinner.isEnabled = false
            districtSpinner.isEnabled = false
            subDistrictSpinner.isEnabled = false

            // Three nulls ask for the top level, which ProvincesLoadedCallback turns into
            // provinces, each with its cities.
            RedemptionUtil.getLogisticsAreas(null, null, null, ProvincesLoadedCallback(this))
        }

        view.findViewById<View>(R.id.tvPrevious).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                navigator?.showCodeFragment()
            }
        })

        view.findViewById<View>(R.id.tvConfirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A form left fully blank is treated as a wish to skip delivery, not as a
                // validation failure. Anything typed or chosen sends the form through full
                // validation.
                if (markAllEmpty()) {
                    showSkipDeliveryDialog()
                } else if (validateAll()) {
                    val name = nameEdit.text.toString().trim()
                    val email = emailEdit.text.toString().trim()
                    val phone = phoneEdit.text.toString().trim()

                    // Any level still on its placeholder yields null here.
                    val province = getSelectedProvince()
                    val city = getSelectedCity()
                    val district = getSelectedDistrict()
                    val subDistrict = getSelectedSubDistrict()

                    val address = addressEdit.text.toString().trim()
                    val postal = postalView.text.toString().trim()

                    // The postal code comes from the label that fillPostalCode set, so it is empty
                    // when no sub-district has supplied one.
                    navigator?.onDeliverySubmitted(RedemptionActivity.RedemptionDelivery(name, email, phone, province, city, district, subDistrict, address, postal))
                }
            }
        })
    }

    /**
     * Returns null for the placeholder at position 0 and for a position outside the list, which
     * can occur while the list is being replaced.
     */
    private fun readSelectedProvince(): String? {
        val pos = provinceSpinner.selectedItemPosition
        if (pos > 0 && pos < provinces.size) {
            return provinces[pos]
        }

        return null
    }

    private fun readSelectedCity(): String? {
        val pos = citySpinner.selectedItemPosition
        if (pos > 0 && pos < cities.size) {
            return cities[pos]
        }

        return null
    }

    /**
     * Logs a page-view event on every start, including returns to this screen.
     */
    override fun onStart() {
        super.onStart()

        val sysApplication = SysApplication.getInstance()
        sysApplication.amplitudeClient.logEvent("RedAddressPV")
    }

    /**
     * True only when all four texts are blank after trimming and all four spinners are on the
     * placeholder. Only in that case are all error marks cleared, so a blank form never shows
     * errors.
     */
    private fun markAllEmpty(): Boolean {
        if (!TextUtils.isEmpty(nameEdit.text.toString().trim())) return false
        if (!TextUtils.isEmpty(emailEdit.text.toString().trim())) return false
        if (!TextUtils.isEmpty(phoneEdit.text.toString().trim())) return false
        if (!TextUtils.isEmpty(addressEdit.text.toString().trim())) return false

        if (provinceSpinner.selectedItemPosition != 0) return false
        if (citySpinner.selectedItemPosition != 0) return false
        if (districtSpinner.selectedItemPosition != 0) return false
        if (subDistrictSpinner.selectedItemPosition != 0) return false

        setErrorState(false, errorNameView, nameEdit)
        setErrorState(false, errorEmailView, emailEdit)
        setErrorState(false, errorPhoneView, phoneEdit)
        setErrorState(false, errorAddressView, addressEdit)

        setErrorState(false, errorProvinceView, provinceLayout)
        setErrorState(false, errorCityView, cityLayout)
        setErrorState(false, errorDistrictView, districtLayout)
        setErrorState(false, errorSubDistrictView, subDistrictLayout)

        return true
    }

    /**
     * Like the other validators, it returns true when the field is in error.
     */
    private fun validateEmail(emailEdit: EditText): Boolean {
        val email = emailEdit.text.toString().trim()
        // The label text is picked before validation: "required" for an empty field, otherwise
        // "not valid". The label is shown only if validation then fails.
        errorEmailView.text = if (TextUtils.isEmpty(email))
            getString(R.string.RedeemFieldIsRequired, getString(R.string.RedeemAddressInputEmail))
        else
            getString(R.string.RedeemEmailNotValid)

        var isValid = false
        if (email.isNotEmpty()) {
            isValid = EmailValidator.getInstance().isValid(email)
        }

        return setErrorState(!isValid, errorEmailView, emailEdit)
    }

    /**
     * Returns true when the trimmed text is empty, which marks the field in error.
     */
    private fun validateRequired(textView: TextView, editText: EditText): Boolean {
        val trimmed = editText.text.toString().trim()
        return setErrorState(TextUtils.isEmpty(trimmed), textView, editText)
    }

    private fun validateSpinner(spinner: Spinner): Boolean {
        // A spinner left on the placeholder errors even when disabled, so a level that was reset
        // or is still loading fails. A spinner locked on a single auto-selected item passes.
        val shouldError = spinner.selectedItemPosition == 0
        // The spinner's id picks which label and layout border change. The border goes on the
        // surrounding layout, not on the spinner itself.
        return when (spinner.id) {
            R.id.spProvince -> setErrorState(shouldError, errorProvinceView, provinceLayout)
            R.id.spCity -> setErrorState(shouldError, errorCityView, cityLayout)
            R.id.spDistrict -> setErrorState(shouldError, errorDistrictView, districtLayout)
            R.id.spSubDistrict -> setErrorState(shouldError, errorSubDistrictView, subDistrictLayout)
            else -> true
        }
    }

    /**
     * Used when a level is reset, so a level that has just been emptied does not keep a stale
     * error.
     */
    private fun hideSpinnerError(spinner: Spinner) {
        when (spinner.id) {
            R.id.spProvince -> hideError(errorProvinceView, provinceLayout)
            R.id.spCity -> hideError(errorCityView, cityLayout)
            R.id.spDistrict -> hideError(errorDistrictView, districtLayout)
            R.id.spSubDistrict -> hideError(errorSubDistrictView, subDistrictLayout)
        }
    }

    /**
     * Shows or hides the error message and sets the field's red or gray border.
     */
    private fun setErrorState(error: Boolean, textView: TextView, editText: View): Boolean {
        if (error) {
            textView.visibility = View.VISIBLE
            editText.setBackgroundResource(R.drawable.edit_red_border)
            return true
        }

        textView.visibility = View.INVISIBLE
        editText.setBackgroundResource(R.drawable.edit_gray_border)
        return false
    }

    /**
     * Hides the error message and restores the gray border.
     */
    private fun hideError(textView: TextView, editText: View): Boolean {
        return setErrorState(false, textView, editText)
    }

    /**
     * Scrolls so the bottom of the view above the failing field meets the top of the scroll view,
     * which brings the failing field into sight. The parameter shadows the field, so
     * this.scrollView is the one that scrolls.
     */
    private fun scrollToAndFocus(scrollView: View, editText: View?) {
        this.scrollView.scrollTo(0, scrollView.bottom)
        // Focus is cleared first so that a spinner, which is given no view to focus, does not
        // leave the cursor in an earlier text field.
        activity?.currentFocus?.clearFocus()
        editText?.requestFocus()
    }

    /**
     * Falls back to a fresh View when nothing has focus, so the hide call still has a view to take
     * a window token from.
     */
    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = activity?.currentFocus
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * OnFocusChangeListener implementation.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Only losing focus triggers a check, so a field is not flagged while it is being typed
        // into.
        if (hasFocus) return

        // If the whole form is still blank, markAllEmpty has already cleared every error, and no
        // single field is flagged.
        if (markAllEmpty()) return

        // The cast holds because this listener is only set on the four EditText fields.
        val editText = v as EditText
        when (editText.id) {
            R.id.etName -> validateRequired(errorNameView, editText)
            R.id.etEmail -> validateEmail(editText)
            R.id.etPhone -> validateRequired(errorPhoneView, editText)
            R.id.etAddress -> validateRequired(errorAddressView, editText)
        }
    }

    private fun showSkipDeliveryDialog() {
        DialogUtil.showTwoButtonDialogDefault(activity
                , null
                , getString(R.string.RedeemSkipDelivery)
                , getString(R.string.RedeemSkipDeliveryBack)
                , getString(R.string.ok)
                , SkipDeliveryCallback(this))
    }

    /**
     * Checks fields in screen order. upperView tracks the view just above the field being checked,
     * so a failure scrolls to that field.
     */
    private fun validateAll(): Boolean {
        var upperView: View = deliveryNoteView
        var editText: View = nameEdit
        var result = true

        if (validateRequired(errorNameView, nameEdit)) {
            scrollToAndFocus(upperView, editText)
            result = false
        }
        upperView = errorNameView
        editText = emailEdit

        // The validator is on the left of &&, so it always runs and every field shows its error
        // state. The result flag only limits scrolling and focus to the first failing field; for
        // example, with name and phone both empty, both show errors but only the name is focused.
        if (validateEmail(emailEdit) && result) {
            scrollToAndFocus(upperView, editText)
            result = false
        }
        upperView = errorEmailView
        editText = phoneEdit

        if (validateRequired(errorPhoneView, phoneEdit) && result) {
            scrollToAndFocus(upperView, editText)
            result = false
        }
        upperView = errorPhoneView

        // Spinners take no text input, so the keyboard is hidden and no view is given focus.
        if (validateSpinner(provinceSpinner) && result) {
            hideKeyboard()
            scrollToAndFocus(upperView, null)
            result = false
        }
        upperView = errorProvinceView

        if (validateSpinner(citySpinner) && result) {
            hideKeyboard()
            scrollToAndFocus(upperView, null)
            result = false
        }
        upperView = errorCityView

        if (validateSpinner(districtSpinner) && result) {
            hideKeyboard()
            scrollToAndFocus(upperView, null)
            result = false
        }
        upperView = errorDistrictView

        if (validateSpinner(subDistrictSpinner) && result) {
            hideKeyboard()
            scrollToAndFocus(upperView, null)
            result = false
        }
        upperView = errorSubDistrictView
        editText = addressEdit

        if (validateRequired(errorAddressView, addressEdit) && result) {
            scrollToAndFocus(upperView, editText)
            result = false
        }

        return result
    }

    /**
     * Like the other getSelected methods, this returns null while the level is on its placeholder.
     */
    private fun getSelectedProvince(): String? {
        return readSelectedProvince()
    }

    private fun getSelectedCity(): String? {
        return readSelectedCity()
    }

    private fun getSelectedDistrict(): String? {
        val pos = districtSpinner.selectedItemPosition
        if (pos > 0 && pos < districts.size) {
            return districts[pos]
        }

        return null
    }

    private fun getSelectedSubDistrict(): String? {
        val pos = subDistrictSpinner.selectedItemPosition
        if (pos > 0 && pos < subDistricts.size) {
            return subDistricts[pos]
        }

        return null
    }

    /**
     * Empties the level and disables it. Any error shown for it is cleared.
     */
    private fun resetSpinner(spinnerList: ArrayList<String>,
                             spinnerAdapter: ArrayAdapter<String>?,
                             spinnerView: Spinner) {
        // Leaves just the EMPTY_VALUE placeholder, so position 0 is the only item and every read
        // of this level returns null.
        spinnerList.clear()
        spinnerList.add(EMPTY_VALUE)

        // The adapter shares this list, so notifying it is enough to redraw the spinner.
        spinnerAdapter?.notifyDataSetChanged()

        // Setting position 0 lets this level's selection listener run with no choice, which in
        // turn resets the levels below it.
        spinnerView.setSelection(0)
        spinnerView.isEnabled = false

        // The postal code belongs to the sub-district, so it is cleared whenever that level is
        // emptied.
        if (spinnerView === subDistrictSpinner) {
            postalView.text = EMPTY_VALUE
        }

        hideSpinnerError(spinnerView)
    }

    /**
     * Fills the spinner with a "please select" entry followed by the given items.
     * A single item is selected right away and the spinner is locked.
     */
    private fun populateSpinner(list: Collection<String>,
                                spinnerList: ArrayList<String>,
                                spinnerAdapter: ArrayAdapter<String>?,
                                spinnerView: Spinner) {

        // Index 0 becomes the localized "please select" entry, and the real items start at index
        // 1.
        spinnerList.clear()
        spinnerList.add(getString(R.string.RedeemAddressInputPlsSelect))
        // The items are copied into a new list first, so map key sets such as areas.keys can be
        // passed in directly.
        spinnerList.addAll(ArrayList(list))

        spinnerAdapter?.notifyDataSetChanged()

        // With exactly one real choice, for example ["Please select", "Jakarta"], index 1 is
        // selected and the spinner is locked. Validating then clears a stale error, because a
        // spinner with a selection cannot fail.
        if (list.size == 1) {
            spinnerView.setSelection(1)
            spinnerView.isEnabled = false

            validateSpinner(spinnerView)
            return
        }

        // With zero items or two or more, the user must choose, so the placeholder is selected and
        // the spinner is enabled.
        spinnerView.setSelection(0)
        spinnerView.isEnabled = true
    }

    /**
     * newValue is the chosen city. No request is sent unless both the province and the city are
     * chosen.
     */
    private fun loadDistricts(newValue: String?) {
        val provinceName = readSelectedProvince()

        if (TextUtils.isEmpty(provinceName) || TextUtils.isEmpty(newValue)) {
            return
        }

        districtProgress.visibility = View.VISIBLE

        val callback = DistrictsLoadedCallback(this)
        // The reply is applied only if the same province and city are still selected. If the city
        // has since gone back to the placeholder, only the progress bar is hidden. If another city
        // was chosen, the bar stays visible for that newer request.
        RedemptionUtil.getLogisticsAreas(provinceName, newValue, null) { success: Boolean, areas: LinkedHashMap<String, List<String>>, status: Int, errorCode: Int, message: String ->
            if (provinceName == readSelectedProvince() && newValue == readSelectedCity()) {
                callback.invoke(success, areas, status, errorCode, message)
            } else if (readSelectedCity() == null) {
                districtProgress.visibility = View.GONE
            }
        }
    }

    /**
     * The reply lists the district's sub-districts, each with its postal codes. It is fetched only
     * when all three upper levels are chosen.
     */
    private fun loadPostalCode(districtName: String?) {
        val provinceName = readSelectedProvince()
        val cityName = readSelectedCity()

        if (TextUtils.isEmpty(provinceName) || TextUtils.isEmpty(cityName) || TextUtils.isEmpty(districtName)) {
            return
        }

        val callback = PostalLoadedCallback(this)
        // The reply is dropped unless all three upper choices still match those the request was
        // made with.
        RedemptionUtil.getLogisticsAreas(provinceName, cityName, districtName) { success: Boolean, areas: LinkedHashMap<String, List<String>>, status: Int, errorCode: Int, message: String ->
            if (provinceName == readSelectedProvince() && cityName == readSelectedCity() && districtName == getSelectedDistrict()) {
                callback.invoke(success, areas, status, errorCode, message)
            }
        }
    }

    /**
     * Shows the first postal code listed for the sub-district. If none is found, the label keeps
     * its text, which resetting the sub-district level has already cleared.
     */
    private fun fillPostalCode(districtName: String?) {
        if (!districtName.isNullOrEmpty()) {
            val value = postalByDistrict[districtName]
            if (value != null && !value.isEmpty()) {
                postalView.text = value[0]
            }
        }
    }

    /**
     * Replaces the whole contents of the destination, so entries from an earlier reply never mix
     * with a newer one.
     */
    private fun <K, V> copyMap(source: HashMap<K, V>, destination: HashMap<K, V>) {
        destination.clear()
        destination.putAll(source)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only the shared reply map is emptied. The lookup tables and spinner lists are kept, so a
        // recreated view does not fetch provinces again.
        cachedMap?.clear()
    }

    /**
     * Opening a spinner closes the keyboard.
     */
    class SpinnerEventsHandler(private val fragment: RedemptionInfoFragment) : CustomSpinner.OnSpinnerEventsListener {
        /**
         * A spinner popup can cover the soft keyboard's fields, so the keyboard is closed as the
         * list opens.
         */
        override fun onSpinnerOpened() {
            fragment.hideKeyboard()
        }

        override fun onSpinnerClosed() {
        }
    }

    /**
     * A chosen province lists its cities and empties the levels below it.
     */
    class ProvinceSelectionListener(private val fragment: RedemptionInfoFragment) : AdapterView.OnItemSelectedListener {
        /**
         * Also runs for position 0 when the placeholder is selected, for example after provinces
         * load with more than one entry.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            with(fragment) {
                resetSpinner(districts, districtAdapter, districtSpinner)
                resetSpinner(subDistricts, subDistrictAdapter, subDistrictSpinner)
                // The city list comes straight from the province table, so choosing a province
                // needs no request.
                provinceName = readSelectedProvince() ?: EMPTY_VALUE
                // If no list is found, which includes the placeholder case, the city level is
                // emptied and disabled.
                val cityList = citiesByProvince[provinceName]
                if (cityList != null) {
                    populateSpinner(cityList, cities, cityAdapter, citySpinner)
                } else {
                    resetSpinner(cities, cityAdapter, citySpinner)
                }
                // Only a real choice is validated, so the placeholder selection does not show a
                // "required" error.
                if (position > 0) validateSpinner(provinceSpinner)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * A chosen city fetches its districts and empties the levels below it.
     */
    class CitySelectionListener(private val fragment: RedemptionInfoFragment) : AdapterView.OnItemSelectedListener {
        /**
         * The districts are emptied at once and refilled only when the request in loadDistricts
         * returns.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            with(fragment) {
                resetSpinner(districts, districtAdapter, districtSpinner)
                resetSpinner(subDistricts, subDistrictAdapter, subDistrictSpinner)
                cityName = readSelectedCity() ?: EMPTY_VALUE
                // Position 0 means the city was reset, so there is nothing to fetch or validate.
                if (position > 0) {
                    validateSpinner(citySpinner)
                    loadDistricts(cityName)
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * A chosen district fetches its sub-districts and their postal codes.
     */
    class DistrictSelectionListener(private val fragment: RedemptionInfoFragment) : AdapterView.OnItemSelectedListener {
        /**
         * Resetting the sub-district level also clears the postal code shown for the previous
         * district.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            with(fragment) {
                resetSpinner(subDistricts, subDistrictAdapter, subDistrictSpinner)
                districtName = getSelectedDistrict() ?: EMPTY_VALUE
                if (position > 0) {
                    validateSpinner(districtSpinner)
                    loadPostalCode(districtName)
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * A chosen sub-district fills in its postal code.
     */
    class SubDistrictSelectionListener(private val fragment: RedemptionInfoFragment) : AdapterView.OnItemSelectedListener {
        /**
         * Position 0 is skipped so that a sub-district level that was just reset neither errors
         * nor changes the postal code.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            with(fragment) {
                if (position > 0) {
                    validateSpinner(subDistrictSpinner)
                    fillPostalCode(getSelectedSubDistrict())
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * The top level: province names, each with its cities.
     */
    class ProvincesLoadedCallback(private val fragment: RedemptionInfoFragment) : (Boolean, LinkedHashMap<String, List<String>>, Int, Int, String) -> Unit {
        /**
         * The reply maps each province name to its cities, in the order the map yields them.
         */
        override fun invoke(success: Boolean, areas: LinkedHashMap<String, List<String>>, status: Int, errorCode: Int, message: String) {
            with(fragment) {
                // The reply can arrive after the fragment has left its activity, when views and
                // string resources are no longer usable, so it is ignored.
                if (!isAdded) return
                provinceProgress.visibility = View.GONE
                if (success) {
                    // On failure the progress bar is still hidden, and the provinces, which hold
                    // only the placeholder, stay disabled.
                    cachedMap = areas
                    // The map is copied before being stored, so later clearing of cachedMap leaves
                    // the city lookup intact.
                    copyMap(HashMap(areas), citiesByProvince)
                    populateSpinner(areas.keys, provinces, provinceAdapter, provinceSpinner)
                }
            }
        }
    }

    /**
     * The districts of the chosen city.
     */
    class DistrictsLoadedCallback(private val fragment: RedemptionInfoFragment) : (Boolean, LinkedHashMap<String, List<String>>, Int, Int, String) -> Unit {
        /**
         * The keys become the district list. The values are stored, and only this class writes
         * them.
         */
        override fun invoke(success: Boolean, areas: LinkedHashMap<String, List<String>>, status: Int, errorCode: Int, message: String) {
            with(fragment) {
                if (!isAdded) return
                districtProgress.visibility = View.GONE
                if (success) {
                    copyMap(HashMap(areas), districtsByCity)
                    populateSpinner(areas.keys, districts, districtAdapter, districtSpinner)
                }
            }
        }
    }

    /**
     * The sub-districts of the chosen district, each with its postal codes.
     */
    class PostalLoadedCallback(private val fragment: RedemptionInfoFragment) : (Boolean, LinkedHashMap<String, List<String>>, Int, Int, String) -> Unit {
        /**
         * Keys become the sub-district list and the values their postal codes. There is no
         * progress bar for this request, and a failed reply leaves the sub-district level empty
         * and disabled.
         */
        override fun invoke(success: Boolean, areas: LinkedHashMap<String, List<String>>, status: Int, errorCode: Int, message: String) {
            with(fragment) {
                if (!isAdded) return
                if (success) {
                    copyMap(HashMap(areas), postalByDistrict)
                    populateSpinner(areas.keys, subDistricts, subDistrictAdapter, subDistrictSpinner)
                }
            }
        }
    }

    /**
     * OK on the skip-delivery dialog goes on to the review with no delivery details.
     */
    class SkipDeliveryCallback(private val fragment: RedemptionInfoFragment) : DialogUtil.TwoButtonListener {
        override fun onLeftClick() {
        }

        /**
         * All nine fields are null, which tells the navigator that no delivery details were given.
         * The left button only closes the dialog.
         */
        override fun onRightClick() {
            fragment.navigator?.onDeliverySubmitted(RedemptionActivity.RedemptionDelivery(null, null, null, null, null, null, null, null, null))
        }
    }

    companion object {

        /**
         * Placeholder put at index 0 when a level is reset, and the fallback for the chosen names
         * when nothing is selected.
         */
        val EMPTY_VALUE = ""
    }
}
