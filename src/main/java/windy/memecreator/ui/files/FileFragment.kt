/*
 * Lists saved memes in a two-column staggered grid and reloads them from the meme folder each time
 * the screen resumes. The view model is obtained in onCreate and the adapter is built in
 * onViewCreated, so both exist before onResume calls loadMeme. Tapping an item opens
 * SavingActivity with that file's path. The delete button asks for confirmation, then clears the
 * folder and reloads. setDrawer must be called before the view is created, or setupDrawer skips
 * wiring the toggle.
 */
package windy.memecreator.ui.files

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View

import windy.codebase.config.AppConfig
import windy.memecreator.R
import windy.memecreator.ui.base.view.RecyclerItemTouchListener
import windy.memecreator.ui.saving.SavingActivity
import windy.memecreator.utils.FileUtils
import windy.toprank.ui.base.BaseFragment

class FileFragment : BaseFragment() {

    private lateinit var adapter: FileAdapter
    private lateinit var viewModel: FileViewModel
    private var drawer: DrawerLayout? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_files
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = obtainViewModel(FileViewModel::class.java)
    }


    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up files saved while another screen was shown.
        loadMeme()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDrawer()
        adapter = FileAdapter(activity!!)
        val recycler_view = view.findViewById<RecyclerView>(R.id.recycler_view)
        recycler_view.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recycler_view.adapter = adapter
        recycler_view.addOnItemTouchListener(object : RecyclerItemTouchListener(activity!!) {
            override fun onItemClick(view: View, position: Int) {
                val intent = Intent(activity!!.baseContext, SavingActivity::class.java)
                // The touch position indexes the adapter's current list directly. SavingActivity
                // receives the path under the key "file_path".
                intent.putExtra("file_path", adapter.list[position].filePath)
                startActivity(intent)
            }

            override fun onItemLongPress(view: View, position: Int) {

            }

        })

        view.findViewById<View>(R.id.imv_delete).setOnClickListener {
            showDeleteDialog()
        }
        recycler_view.setHasFixedSize(true)
    }

    fun setDrawer(drawer: DrawerLayout){
        this.drawer = drawer
    }

    @SuppressLint("CheckResult")
    private fun loadMeme(){
        // The list is only fetched when createFolder returns true; otherwise the grid keeps its
        // previous contents. Load errors are only logged.
        if(FileUtils.createFolder(activity!!, AppConfig.FOLDER_NAME))
        viewModel.getListMemeInFolder().subscribe({ list ->
            adapter.updateList(list)
        }, { e ->
            Log.d("windy.f", "" + e.toString())
        })
    }

    private fun setupDrawer(){
        // With no drawer set, the toolbar gets no drawer toggle.
        if(drawer == null)
            return
        val toggle = ActionBarDrawerToggle(
                activity, drawer, view!!.findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer?.setDrawerListener(toggle)
        toggle.syncState()
    }

    private fun showDeleteDialog(){
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Delete")
        builder.setMessage("Are you sure you want to delete all memes ?")
        builder.setPositiveButton("YES", { _, _ ->
            FileUtils.deleteMemeInFolder(activity!!, AppConfig.FOLDER_NAME)
            // Reloading after deletion lets the grid show the now-empty folder.
            loadMeme()
        })
        builder.setNegativeButton("CANCEL", { _, _ ->

        })

        val alertDialog = builder.create()
        alertDialog.show()
    }
}
