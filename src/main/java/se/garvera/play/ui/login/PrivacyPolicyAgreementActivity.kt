package se.garvera.play.ui.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import com.hko.screen.R
import se.garvera.play.app.AppConstants
import se.garvera.play.app.ExternalLink
import se.garvera.play.ui.WebpageFragment
import se.garvera.play.util.WebUtil

class PrivacyPolicyAgreementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy_agreement)
        val toolbarView: Toolbar = findViewById(R.id.privacy_toolbar)
        setSupportActionBar(toolbarView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // Agreeing opens SignUpActivity on top; this activity is not finished, so back returns
        // here.
        findViewById<Button>(R.id.activity_privacy_policy_agreement_button_agree).setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            goToWeb(ExternalLink.PRIVACY_POLICY_AGREEMENT)
        }
    }

    private fun goToWeb(type: ExternalLink) {
        val fragment = WebpageFragment()
        val bundle = Bundle()
        // The URL always comes from WebUtil.privacyPolicyUrl(); the type argument is not read,
        // so any ExternalLink shows the same page.
        bundle.putString(WebpageFragment.KEY_WEB_URL, WebUtil.privacyPolicyUrl())
        fragment.arguments = bundle
        // Uses add rather than replace; onCreate calls this only on a first creation.
        supportFragmentManager.beginTransaction().add(R.id.content_frame, fragment, AppConstants.TAG_INFO).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
