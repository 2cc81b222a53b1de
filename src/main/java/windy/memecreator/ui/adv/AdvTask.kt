package windy.memecreator.ui.adv

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * Loads an interstitial ad for adUnitId and shows it as soon as it has loaded.
 */
class AdvTask(private val activity: Activity, private val adUnitId: String) {

    fun execute() {
        val interstitialAd = InterstitialAd(activity)
        interstitialAd.adUnitId = adUnitId
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                interstitialAd.show()
            }
        }
        interstitialAd.loadAd(AdRequest.Builder().build())
    }
}
