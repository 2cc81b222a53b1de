/*
 * Shows a bottom sheet of share targets and forwards each tap to whichever ShareListener was set.
 * The host must call setShareListener before taps can do anything. Each button calls exactly one
 * listener method. The listener reference is dropped when the sheet is dismissed, so the host has
 * to set it again each time the sheet is shown.
 */
package windy.memecreator.ui.creator.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import windy.memecreator.R

class ShareDialog: BottomSheetDialogFragment() {

    private var share: ShareListener? = null
    /**
     * Pixel padding applied under the sheet content in onCreateView; marginLeftRight pads both
     * sides.
     */
    private var marginBottom: Int = 500
    private var marginLeftRight: Int = 50

    /**
     * Adds nothing to the base dialog; it only returns what the superclass builds.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.dialog_share, container, false)
        // Padding is set on the inflated root, so the buttons sit 50px from each side and 500px
        // above the bottom edge.
        view.setPadding(marginLeftRight, 0, marginLeftRight, marginBottom)

        view.findViewById<LinearLayout>(R.id.share_fb).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The safe call means a tap made with no listener set, or after dismissal, does
                // nothing rather than throwing.
                share?.onFacebookShare()
            }
        })

        view.findViewById<LinearLayout>(R.id.share_messenger).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                share?.onMessengerShare()
            }
        })

        view.findViewById<LinearLayout>(R.id.share_twitter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                share?.onTwitterShare()
            }
        })

        view.findViewById<LinearLayout>(R.id.share_whatsapp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                share?.onWhatsappShare()
            }
        })

        view.findViewById<LinearLayout>(R.id.share_viber).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                share?.onViberShare()
            }
        })

        view.findViewById<LinearLayout>(R.id.share_reddit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                share?.onRedditShare()
            }
        })

        view.findViewById<LinearLayout>(R.id.share_get_link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                share?.onGetLinkShare()
            }
        })

        view.findViewById<LinearLayout>(R.id.normal_share).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                share?.onNormalShare()
            }
        })
        return view
    }

    /**
     * Clearing the listener here keeps the dismissed sheet from holding the host and stops late
     * clicks from reaching it.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        share = null
    }

    /**
     * Must be called before the sheet is used; there is no other way to attach a receiver.
     */
    fun setShareListener(sh: ShareListener) {
        this.share = sh
    }

    /**
     * One callback per button in the dialog_share layout, in the same order as the click handlers
     * above.
     */
    interface ShareListener {
        fun onFacebookShare()
        fun onMessengerShare()
        fun onTwitterShare()
        fun onWhatsappShare()
        fun onViberShare()
        fun onRedditShare()
        fun onGetLinkShare()
        fun onNormalShare()
    }

}
