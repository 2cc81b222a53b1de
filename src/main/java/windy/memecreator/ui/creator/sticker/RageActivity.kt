/*
 * Shows a four-column grid of rage images and returns the one the user picks to the caller.
 * onCreate sets up the toolbar, the view model, the adapter and a touch listener, then starts the
 * load. The URL list is fetched on an io thread and passed to the adapter on the main thread. A
 * tap puts the tapped URL into the result intent under "rage_url" and finishes the activity; a
 * long press does nothing.
 */
package windy.memecreator.ui.creator.sticker

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.view.WindowManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import windy.memecreator.R
import windy.memecreator.ui.base.view.RecyclerItemTouchListener
import windy.memecreator.ui.creator.MemeCreatorActivity
import windy.memecreator.ui.creator.adapter.RageAdapter
import windy.toprank.ui.base.BaseActivity

class RageActivity : BaseActivity() {

    private lateinit var viewModel: RageViewModel

    private lateinit var adapter :RageAdapter


    private fun initView() {
        window.setBackgroundDrawableResource(R.drawable.background_normal)

        // let the window draw the status bar background so its color can be set
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.color_blue)
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.apply {
            title = "Rage"
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.color_white))
        toolbar.setSubtitleTextColor(ContextCompat.getColor(this, R.color.color_white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun loadRage(){
        // The subscription goes into composite with the activity's other subscriptions. On an
        // error, only a debug log line is written and the adapter is left unchanged.
        val disposable = viewModel.getRages().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    adapter.updateList(it)
                },{
                    Log.d("windy.f","it $it")
                })
        composite.add(disposable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rage)
        initView()
        viewModel = obtainViewModel(RageViewModel::class.java)
        adapter = RageAdapter(this)
        val recycler_view = findViewById<RecyclerView>(R.id.recycler_view)
        recycler_view.apply {
            layoutManager = GridLayoutManager(this@RageActivity,4)
            // The label is needed because inside apply, a bare adapter would refer to the
            // RecyclerView's own property.
            adapter = this@RageActivity.adapter
        }



        recycler_view.addOnItemTouchListener(object :RecyclerItemTouchListener(this){
            override fun onItemClick(view: View, position: Int) {
                val intent = Intent(baseContext, MemeCreatorActivity::class.java)
                // The listener only calls this with a position above -1, which indexes the
                // adapter's current list.
                intent.putExtra("rage_url",adapter.list[position])
                // RESULT_OK tells the caller that a rage was chosen.
                setResult(RESULT_OK, intent)
                finish()
            }

            override fun onItemLongPress(view: View, position: Int) {
            }

        })
        recycler_view.setHasFixedSize(true)
        // This runs last because its callback reads viewModel and adapter, which are lateinit and
        // would throw if read before being assigned.
        loadRage()
    }
}
