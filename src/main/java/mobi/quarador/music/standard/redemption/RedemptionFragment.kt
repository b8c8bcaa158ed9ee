/*
 * Shows a read-only review of a coupon code and the delivery details handed in through the
 * fragment arguments. onCreate reads both arguments and onViewCreated copies them into the text
 * views, so the arguments must be set before the fragment is created. The Previous and Confirm
 * taps go back to the host through the RedemptionListener, and Confirm logs an Amplitude event
 * first. Each start of the fragment also logs a page-view event.
 */
package mobi.quarador.music.standard.redemption

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import quarador.android.a637.R
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.util.extendobject.TypefaceTextView

class RedemptionFragment : Fragment() {

    /**
     * Set by the host; while it is null both buttons still respond to taps but nothing happens.
     */
    @JvmField var listener: RedemptionListener? = null
    private var couponKey: String? = null
    private var delivery: RedemptionActivity.RedemptionDelivery? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        couponKey = arguments?.getString(ARG_COUPON_KEY)
        // The cast is to a non-null type, so this fragment cannot be created without a delivery
        // argument; if it is missing, the cast throws.
        delivery = arguments?.getSerializable(ARG_DELIVERY_KEY) as RedemptionActivity.RedemptionDelivery
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.redemption_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing coupon key or delivery field leaves its text view empty.
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvRedeemCode).text = couponKey
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvName).text = delivery?.name
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvEmail).text = delivery?.email
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvPhone).text = delivery?.phone
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvProvince).text = delivery?.province
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvCity).text = delivery?.city
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvDistrict).text = delivery?.district
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvSubDistrict).text = delivery?.subDistrict
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvAddress).text = delivery?.address
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvPostal).text = delivery?.postalCode
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvPrevious).setOnClickListener {
            listener?.showDeliveryFragment()
        }
        view.findViewById<TypefaceTextView>(quarador.android.a637.R.id.tvConfirm).setOnClickListener {
            // The tap is logged before submitOrder runs, so the event is recorded even when no
            // listener is set.
            SysApplication.getInstance().amplitudeClient.logEvent("RedAddressReviewTap")
            listener?.submitOrder()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Logged on every onStart, so coming back to this screen counts again.
        SysApplication.getInstance().amplitudeClient.logEvent("RedAddressReviewPV")
    }

    companion object {
        /**
         * Bundle keys read in onCreate.
         */
        private const val ARG_COUPON_KEY = "coupon_key"
        private const val ARG_DELIVERY_KEY = "delivery_key"
    }
}
