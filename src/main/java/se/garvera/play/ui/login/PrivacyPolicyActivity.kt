/*
 * Hosts a WebpageFragment that loads the privacy policy address from WebUtil, under a toolbar with
 * the privacy-policy title and an up arrow. The address reaches the fragment only through its
 * arguments bundle, and the fragment is added into the content frame under the info tag.
 */
package se.garvera.play.ui.login

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.hko.screen.R
import se.garvera.play.app.AppConstants
import se.garvera.play.ui.WebpageFragment
import se.garvera.play.util.WebUtil

/**
 * Shows the flavor's privacy policy page, from the settings and from the sign-up text link.
 */
class PrivacyPolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        val toolbarView: Toolbar = findViewById(R.id.privacy_toolbar)
        setSupportActionBar(toolbarView)
        supportActionBar?.title = getString(R.string.privacy_policy)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // A recreated activity keeps its restored fragment.
        if (savedInstanceState == null) {
            val fragment = WebpageFragment()
            val bundle = Bundle()
            // Arguments are kept by the framework when the fragment is recreated, so the address
            // survives a rotation.
            bundle.putString(WebpageFragment.KEY_WEB_URL, WebUtil.privacyPolicyUrl())
            fragment.arguments = bundle
            supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment, AppConstants.TAG_INFO).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow behaves like the back button, returning to whichever screen opened this
            // one.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
