/*
 * Shows one onboarding slide made of an image and a description, both given as resource IDs.
 * newInstance stores the label and the two IDs in the arguments Bundle, and onCreateView and label
 * read them back, so the values survive when the system recreates the fragment. Creating the
 * fragment without newInstance leaves arguments null, and the !! reads then throw.
 */
package ee.almemex.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import ee.almemex.R

class ImageSlideFragment : Fragment(), LabeledSlide {
    companion object Factory {
        fun newInstance(
            label: String,
            @DrawableRes imageResource: Int,
            @StringRes description: Int,
        ): ImageSlideFragment {
            val fragment = ImageSlideFragment()
            val args = Bundle()
            // These keys must match the ones read in label and onCreateView.
            args.putString("label", label)
            args.putInt("description", description)
            args.putInt("imageResource", imageResource)
            fragment.arguments = args

            return fragment
        }
    }

    override val label: String
        get() = arguments!!.getString("label")!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val rootView: View = inflater.inflate(R.layout.fragment_onboarding_image_slide, container, false)

        val imageView = rootView.findViewById<ImageView>(R.id.image_sample)!!
        imageView.setImageResource(arguments!!.getInt("imageResource"))

        val descriptionView: TextView = rootView.findViewById<TextView>(R.id.text_description)!!
        descriptionView.setText(arguments!!.getInt("description"))

        return rootView
    }
}
