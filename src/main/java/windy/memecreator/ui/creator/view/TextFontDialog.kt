/*
 * Lets the user set caption font, size, colour and all-caps from a bottom sheet, and pushes each
 * change out through TextFontInterface. The host sets fontSize, selectedPos and textFontInterface
 * before the view is created, because onCreateView reads them to seed the seek bar and spinner.
 * Colour swatches are found by building ids from the names cl_1 to cl_8, and each has a cl_<n>_2
 * marker view that shows which swatch is selected. The spinner index maps to a typeface by
 * position, so the font list and the when-branch must stay in the same order. The listener is
 * cleared on detach and dismiss, so later events go nowhere.
 */
package windy.memecreator.ui.creator.view

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.DialogFragment
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import windy.memecreator.R
import windy.memecreator.data.model.Font
import windy.memecreator.ui.creator.adapter.FontItemAdapter

class TextFontDialog : BottomSheetDialogFragment() {
    /**
     * Read only once, in onCreateView, to set the seek bar; later slider moves are not written
     * back here.
     */
    var fontSize = 25
    private var allCap: Boolean = true
    /**
     * Spinner index restored in onCreateView; it is not updated when the user picks a new font.
     */
    var selectedPos = 0

    private lateinit var spinner: Spinner
    private lateinit var seekBar: SeekBar
    private lateinit var parent: View
    private lateinit var btnAllCap: Button
    var textFontInterface: TextFontInterface? = null

    /**
     * Loads the typeface for a spinner index. Any index outside 0..10 keeps the Roboto Bold
     * default, and the index is passed on with the font so the host can store it. For example,
     * position 3 loads comic_relief and calls changeFont(comicRelief, 3). Needs the fragment to be
     * attached, because of activity!!.
     */
    private fun changeTextFont(pos: Int) {
        var font : Typeface?= ResourcesCompat.getFont(activity!!.baseContext, R.font.roboto_bold)
        when (pos) {
            0 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.roboto_bold)
            1 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.aileron_light)
            2 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.preview)
            3 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.comic_relief)
            4 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.doge_sans_segular)
            5 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.droid_serif)
            6 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.eenvoudige_batik)
            7 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.press_start)
            8 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.source_sans_pro)
            9 -> font =ResourcesCompat.getFont(activity!!.baseContext, R.font.anko_semi_bold)
            10 ->font =ResourcesCompat.getFont(activity!!.baseContext, R.font.pressuru)
        }
        textFontInterface?.changeFont(font,pos)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the custom theme to this bottom sheet.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_text_font, container, false)

        // Looks up ids cl_1 to cl_8 by name and gives each swatch the shared onClick handler. If a
        // layout id is missing, getIdentifier returns 0 and findViewById fails.
        for (i in 1..8) {
            val id = resources.getIdentifier("cl_$i", "id", activity!!.packageName)
            colorID.add(id)
            view.findViewById<View>(id).setOnClickListener(onClick)
        }

        seekBar = view.findViewById(R.id.seekbar_text_size)
        btnAllCap = view.findViewById(R.id.btn_all_cap)
        spinner = view.findViewById(R.id.font_spinner)

        // The progress is set before the listener is attached, so restoring the size does not call
        // updateSize.
        seekBar.progress = fontSize
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                textFontInterface?.updateSize(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        // The label names the action a tap will perform. Because allCap starts true, the first tap
        // calls offAllCap.
        btnAllCap.text = if(allCap) "All Cap Off" else "ALL CAP"
        btnAllCap.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(allCap) {
                    textFontInterface?.offAllCap()
                    btnAllCap.text = "ALL CAP"
                }
                else{
                    textFontInterface?.setAllCap()
                    btnAllCap.text = "All Cap Off"
                }

                // The flag is flipped after the callback, so the next tap performs the opposite
                // action.
                allCap = !allCap
            }

        })

        // Display names in spinner order; index i here must match branch i in changeTextFont.
        val fontList: List<Font> = listOf(
            Font("Roboto Bold"),
            Font("Aileron Light"),
            Font("Preview"),
            Font("Comic Relief"),
            Font("Doge Sans Segular"),
            Font("Droid Serif"),
            Font("Eenvoudige Batik"),
            Font("Press Start"),
            Font("Source Sans Pro"),
            Font("Anko Semi Bold"),
            Font("Pressuru")
        )

        val adapter = FontItemAdapter(
            activity!!.baseContext,
            android.R.layout.simple_spinner_item,
            fontList
        )

        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                changeTextFont(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // After layout, the spinner reports this selection to onItemSelected, so the host receives
        // changeFont for the restored font even without a user tap.
        spinner.setSelection(selectedPos)

        // Kept so clearSelectColor and selectColor can find the marker views after onCreateView
        // returns.
        parent = view
        return view
    }

    /**
     * Hides the markers cl_1_2 to cl_8_2. It relies on parent, so it can only run after
     * onCreateView.
     */
    private fun clearSelectColor() {
        for (i in 1..8) {
            val id = resources.getIdentifier("cl_${i}_2", "id", activity!!.packageName)
            parent.findViewById<View>(id).visibility = View.INVISIBLE
        }
    }

    /**
     * Every swatch shares this handler: it clears all markers first, so only the tapped swatch
     * ends up marked.
     */
    private val onClick: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            clearSelectColor()
            selectColor(v!!)
        }
    }

    /**
     * Works out the swatch from its resource name. A view with id cl_4 has the name "cl_4", so its
     * marker cl_4_2 is shown, substring(3) gives 4, and blue is sent. Any number outside 1..8
     * falls back to white.
     */
    private fun selectColor(v: View) {
        val name = resources.getResourceEntryName(v.id)
        parent.findViewById<View>(
            resources.getIdentifier(
                "${name}_2",
                "id",
                activity!!.packageName
            )
        ).visibility = View.VISIBLE

        // entry names are "cl_<n>", so the number starts at index 3
        val colorPos = name.substring(3).toInt()
        val color = when(colorPos){
            1 -> resources.getColor(R.color.color_red)
            2 -> resources.getColor(R.color.color_black)
            3 -> resources.getColor(R.color.color_white)
            4 -> resources.getColor(R.color.color_blue)
            5 -> resources.getColor(R.color.color_orange)
            6 -> resources.getColor(R.color.color_ping)
            7 -> resources.getColor(R.color.color_tear)
            8 -> resources.getColor(R.color.color_yellow)
            else -> resources.getColor(R.color.color_white)
        }

        textFontInterface?.changeColor(color)
    }

    private val colorID = ArrayList<Int>()

    /**
     * Dropping the listener on both detach and dismiss means later seek bar, spinner or swatch
     * events reach nothing.
     */
    override fun onDetach() {
        super.onDetach()
        textFontInterface = null
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        textFontInterface = null
    }
}
