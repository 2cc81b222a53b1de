/*
 * Checks the meme editor's pieces without an activity: how the view model numbers, selects and
 * deletes objects, which outline colour a text object draws for a palette colour, and which state
 * a touch at the centre or a corner sets. Objects are built on a themed context and sized by
 * laidOut, and the deletes their listener reports are collected in deleted.
 */
package windy.memecreator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import windy.codebase.ui.base.AppViewModelProviderFactory
import windy.memecreator.data.model.meme.BaseObject
import windy.memecreator.data.model.meme.ImageObject
import windy.memecreator.data.model.meme.TextObject
import windy.memecreator.ui.base.view.OutlineTextView
import windy.memecreator.ui.creator.MemeCreatorViewModel
import windy.memecreator.ui.creator.view.ObjectListener

@RunWith(RobolectricTestRunner::class)
class CreatorRulesTest : AppTest() {

    /**
     * A new themed wrapper is made on each read, so object views inflate with the app theme.
     */
    private val context get() = ContextThemeWrapper(app, R.style.AppTheme)
    private val deleted = ArrayList<BaseObject>()

    /**
     * Gives the object a listener that records deletes, then a wrap-content measure and a layout
     * at the origin, because no parent lays it out and both touches and drawing need a real size.
     */
    private fun <T : BaseObject> T.laidOut(): T {
        objectListener = object : ObjectListener {
            override fun selectView(view: BaseObject) {}
            override fun updateTextToCaption(text: String) {}
            override fun deleteSelectedView() { deleted.add(this@laidOut) }
        }
        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        layout(0, 0, measuredWidth, measuredHeight)
        return this
    }

    @Test
    fun viewModelNumbersObjectsSelectsOneAndDeletesById() {
        val viewModel = AppViewModelProviderFactory(app).create(MemeCreatorViewModel::class.java)
        val image = ImageObject(context)
        val first = TextObject(context)
        val second = TextObject(context)
        listOf(image, first, second).forEach { viewModel.addView(it) }
        // Ids count from 1 in addView order, and the main text is the first text object, not the
        // first object added.
        assertEquals(listOf(1, 2, 3), listOf(image, first, second).map { it.viewID })
        assertEquals(first, viewModel.getMainTextView())

        viewModel.selectView(second)
        // Moving the selection hides the previous object's delete handle; while an image is
        // selected, updateOnTextChanged is false.
        viewModel.selectView(image)
        assertEquals(image, viewModel.getSelectedView())
        assertEquals(View.INVISIBLE, second.delete.visibility)
        assertFalse(viewModel.updateOnTextChanged)

        // Deleting id 1, the selected image, clears the selection, and the next object still gets
        // id 4, so ids are not reused.
        viewModel.onObjectDeleted(1)
        assertNull(viewModel.getSelectedView())
        val third = TextObject(context)
        viewModel.addView(third)
        assertEquals(4, third.viewID)

        viewModel.selectView(third)
        viewModel.clearSelection()
        assertNull(viewModel.getSelectedView())
        assertEquals(View.INVISIBLE, third.delete.visibility)
    }

    /**
     * Draws only the label into a bitmap of its own size and returns the set of distinct pixel
     * colours.
     */
    private fun drawnColors(text: TextObject): Set<Int> {
        val label = text.findViewById<OutlineTextView>(R.id.text)
        val bitmap = Bitmap.createBitmap(label.width, label.height, Bitmap.Config.ARGB_8888)
        label.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels.toSet()
    }

    @Test
    fun darkPaletteColoursGetAWhiteOutlineAndOthersABlackOne() {
        val text = TextObject(context)
        text.text = "MEME"
        text.setTextSize(60)
        text.laidOut()

        // Each colour change is followed by its own draw, so each check sees only the outline
        // chosen for that colour.
        text.setTextColor(app.getColor(R.color.color_black))
        assertTrue(Color.WHITE in drawnColors(text))
        text.setTextColor(app.getColor(R.color.color_red))
        assertTrue(Color.WHITE in drawnColors(text))

        text.setTextColor(app.getColor(R.color.color_yellow))
        val yellow = drawnColors(text)
        assertTrue(Color.BLACK in yellow)
        assertFalse(Color.WHITE in yellow)
    }

    @Test
    fun touchesSetTheObjectState() {
        val text = TextObject(context)
        text.text = "State"
        text.laidOut()
        // A press in the centre starts MOVE and shows the rotate handle; lifting the touch returns
        // the state to IDLE.
        touch(text, MotionEvent.ACTION_DOWN, text.width / 2f, text.height / 2f)
        assertEquals(BaseObject.State.MOVE, text.state)
        assertEquals(View.VISIBLE, text.rotate.visibility)
        touch(text, MotionEvent.ACTION_UP, text.width / 2f, text.height / 2f)
        assertEquals(BaseObject.State.IDLE, text.state)

        // Corner presses pick a handle: top right rotates, bottom right resizes and top left
        // deletes. Only the delete press reaches the listener, and it does so once.
        touch(text, MotionEvent.ACTION_DOWN, text.width - 5f, 5f)
        assertEquals(BaseObject.State.ROTATE, text.state)
        touch(text, MotionEvent.ACTION_DOWN, text.width - 5f, text.height - 5f)
        assertEquals(BaseObject.State.RESIZE, text.state)
        assertTrue(deleted.isEmpty())
        touch(text, MotionEvent.ACTION_DOWN, 5f, 5f)
        assertEquals(BaseObject.State.DELETE, text.state)
        assertEquals(listOf<BaseObject>(text), deleted)
    }
}
