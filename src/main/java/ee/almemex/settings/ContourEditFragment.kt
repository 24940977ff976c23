package ee.almemex.settings

import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import ee.almemex.util.BugsnagReporter
import ee.almemex.util.toArrayList
import ee.almemex.viewport.ContourValidator
import ee.almemex.viewport.LogPartitioner
import ee.almemex.viewport.hull.ContourIntersector
import ee.almemex.viewport.hull.ContourSimplifier
import org.opencv.core.Point

/**
 * Fragment for freehand editing of contours
 */
class ContourEditFragment : ContourFragment() {

	private val touchListener: View.OnTouchListener = ContourTouchListener()
	private var pathFragment: DrawingFragment? = null
	private var undoTargets: ArrayList<PointF>? = null

	/**
	 * Compute the new contour that results from executing the given path, setting the targets
	 * to it.
	 */
	private fun handlePath(path: List<Point>) {
		//Simplify the path that was drawn to reduce the number of points
		val simplePath = ContourSimplifier.simplify(path, 1.0, false)

		//Finds where the drawing intersects with the contour
		val targetsAsPoints = getTargetsAsPoints()
		val intersection = ContourIntersector.editContour(targetsAsPoints, simplePath)

		//If the drawn line intersects with the contour, apply the contour to the targets
		if (intersection.contourChanged) {
			// The snapshot is taken before the accept check. A rejected edit therefore still
			// replaces the undo snapshot with the unchanged contour.
			undoTargets = getTargetPoints().toArrayList()
			val newContour = ContourSimplifier.simplify(intersection.newContour, 1.0, true)

			// Reject the new contour only if simplification made a valid contour self-intersecting
			val targetIntersecting = ContourValidator.hasSelfIntersection(targetsAsPoints, true)
			val newContourIntersecting = ContourValidator.hasSelfIntersection(newContour, true)

			if (!newContourIntersecting || targetIntersecting) {
				setTargetsFromPoints(newContour)
			} else {
				// A rejected edit leaves the targets untouched and is only reported.
				BugsnagReporter.logException(
					RuntimeException(
						"Self-intersecting contour after simplification. Initial contour also self-intersecting: "
							+ ContourValidator.hasSelfIntersection(
							intersection.newContour, true
						)
					)
				)
			}
		}
	}

	private fun restoreState(savedInstanceState: Bundle) {
		// Restored in both onCreate and onActivityCreated, so either path recovers the snapshot.
		// The value is null when nothing was saved.
		undoTargets = savedInstanceState.getParcelableArrayList<PointF>("undo_targets")
	}

	override fun checkMode(mode: Mode) {
		when (mode) {
			ContourFragment.Mode.HIDDEN, ContourFragment.Mode.VIEW, ContourFragment.Mode.AUTO_EDIT_CONTOUR -> {
			}
			else -> throw IllegalArgumentException("Illegal mode: $mode")
		}
	}

	fun getTouchListener(): View.OnTouchListener {
		return touchListener
	}

	/**
	 * Undo the last edit made to the contour
	 */
	fun undoLastEdit() {
		// Undo applies only while editing. In other modes the call is reported and ignored.
		if (getMode() != ContourFragment.Mode.AUTO_EDIT_CONTOUR) {
			BugsnagReporter.logExceptionWithMessage(
				IllegalStateException(),
				"Current mode: ${getMode()}"
			)
			return
		}

		val undoTargets = this.undoTargets
		// Nothing is restored when no edit has been recorded yet or the snapshot is empty.
		if (undoTargets == null || undoTargets.isEmpty()) {
			return
		}

		// The current points become the new undo snapshot, so a second undo re-applies the edit.
		this.undoTargets = getTargetPoints().toArrayList()
		setTargets(undoTargets)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		if (savedInstanceState != null) {
			restoreState(savedInstanceState)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (savedInstanceState != null) {
			restoreState(savedInstanceState)
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val root = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup

		val fm = childFragmentManager
		// On recreation the child fragment manager may already hold the drawing fragment. The
		// listeners are reattached so they point at this instance.
		if (pathFragment == null) {
			//Reuse an existing path fragment if there is one
			pathFragment = fm.findFragmentByTag(PATH_FRAGMENT_TAG) as DrawingFragment?
			if (pathFragment == null) {
				pathFragment = DrawingFragment()

				val ft = fm.beginTransaction()
				ft.add(root.id, pathFragment!!, PATH_FRAGMENT_TAG)
				ft.commit()
			}
			pathFragment!!.setActivity(activity)
			pathFragment!!.setPointListener(FirstPointColorListener())
			pathFragment!!.setPathListener(PathCompletedListener())
		}
		return root
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putParcelableArrayList("undo_targets", undoTargets)
		super.onSaveInstanceState(outState)
	}

	private inner class FirstPointColorListener : DrawingFragment.PointListener {
		/**
		 * The first point of the currently drawn line was selected:
		 * If inside the contour, color is green, else red
		 */
		override fun onPointSelected(firstPoint: Point) {
			val inside = LogPartitioner.contains(firstPoint, getTargetsAsPoints())
			val color = if (inside) Color.GREEN else Color.RED
			pathFragment!!.setColor(color)
		}

	}

	private inner class PathCompletedListener : DrawingFragment.PathListener {
		/**
		 * @param path Drawn path to edit the image contour with
		 */
		override fun onPathComplete(path: List<Point>) {
			handlePath(path)
		}
	}

	inner class ContourTouchListener : View.OnTouchListener {
		private var touchConsumed = false

		override fun onTouch(v: View, event: MotionEvent): Boolean {
			if (getMode() == ContourFragment.Mode.AUTO_EDIT_CONTOUR) {

				// Only the first finger draws in editing mode; a second finger resets the drawing
				val onlyFirstTouch = (event.action and MotionEvent.ACTION_POINTER_INDEX_MASK) == 0
				if (!onlyFirstTouch) {
					touchConsumed = true
					pathFragment!!.reset()
				}

				// Until another finger touches, the drawing fragment handles the event
				if (!touchConsumed) {
					// The drawing fragment decides whether the event is consumed.
					return pathFragment!!.touchListener
						.onTouch(v, event)
				}
			}

			// Once the gesture ends, drawing is allowed again
			if (touchConsumed && event.action == MotionEvent.ACTION_UP) {
				touchConsumed = false
			}

			// Returning false leaves the event to other handlers whenever no drawing takes place.
			return false
		}
	}

	companion object {
		private const val PATH_FRAGMENT_TAG = "path_drawing"
	}
}
