/*
 * Extends the contour fragment with one image view per target, held in a RelativeLayout that
 * onCreateView lays over the editor, with the views list kept in the same order as the base
 * class's target points. In insert mode a tap inside the image becomes an image-space point and a
 * new target, unless the tutorial rejects the event. In move mode each view drags its own target,
 * and with contour dragging enabled a drag starting inside the target polygon shifts all targets
 * at once. Any transform change re-maps every view from its stored point, and the dragging flag is
 * kept in the saved-state bundle.
 */
package ee.almemex.settings

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import ee.almemex.viewport.ViewTransform
import ee.almemex.tutorial.EventArg
import ee.almemex.tutorial.TutorialBase
import ee.almemex.tutorial.TutorialManager
import ee.almemex.ui.view.SemanticImageView
import ee.almemex.util.AppLog
import ee.almemex.util.DragTouchListener

import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

class TargetOverlayFragment : ContourFragment() {

    /**
     * Taken from TutorialManager's current tutorial in onCreate; while null, sendEvent never
     * reports a rejection.
     */
    private var tutorialController: TutorialBase? = null
    private var editorLayout: RelativeLayout? = null
    /**
     * Gates whole-contour dragging in move mode; written to and read from the saved-state bundle.
     */
    private var contourDraggingEnabled = false
    /**
     * One shared instance, so lastX, lastY and dragActive carry over between the events of a
     * single gesture.
     */
    val touchListener: View.OnTouchListener = TargetTouchListener()
    /**
     * Index i is positioned from getTargetPoints()[i], so this list must stay in the same order as
     * the base class's points.
     */
    private val targets = ArrayList<SemanticImageView>()

    inner class TargetTouchListener : View.OnTouchListener {

        // Last event position in view pixels, so each move applies only the change since the
        // previous event, not since the press.
        private var lastX: Float = 0f
        private var lastY: Float = 0f
        // Set only on ACTION_DOWN inside the polygon; while false, MOVE and UP events fall through
        // to return false.
        private var dragActive: Boolean = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when {
                getMode() == ContourFragment.Mode.MANUAL_INSERT_TARGETS -> {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        val tapViewX = event.x.toInt()
                        val tapViewY = event.y.toInt()
                        // The bounds test is done in view pixels before unmapping, so a tap
                        // outside the drawn image adds nothing and the event is left for other
                        // handlers.
                        if (!getEditor()!!.contentBounds.contains(tapViewX, tapViewY)) {
                            AppLog.logDebug("Coordinates out of image bounds, target not created")
                            return false
                        }
                        // Targets are stored in image coordinates, so the tap is unmapped through
                        // the editor transform before use.
                        val absPoint = getEditor()!!.transform.unmapPoint(tapViewX.toFloat(), tapViewY.toFloat())
                        // A rejected tutorial event still consumes the tap, but no target is
                        // added.
                        if (sendEvent(2203, EventArg("location", absPoint))) {
                            return true
                        }
                        addTarget(absPoint)
                        return true
                    }
                }
                this@TargetOverlayFragment.getMode() == ContourFragment.Mode.MANUAL_MOVE_TARGETS && contourDraggingEnabled -> {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        // The tap is unmapped through the viewport transform so it can be compared
                        // with the target points in the polygon test.
                        val tapCoordinatesSource = getViewport()!!.transform.unmapPoint(event.x, event.y)
                        dragActive = containsPoint(tapCoordinatesSource)
                        lastX = event.x
                        lastY = event.y
                        // Returning false on ACTION_DOWN means Android delivers no later events of
                        // that gesture to this listener, so only touches inside the polygon start
                        // a drag.
                        return dragActive
                    } else if (event.action == MotionEvent.ACTION_MOVE) {
                        if (dragActive) {
                            // Deltas are in view pixels; for example, a previous x of 100 and a
                            // current x of 112 give dx = 12.
                            val dx = event.x - lastX
                            val dy = event.y - lastY
                            moveAllTargets(dx, dy)
                            lastX = event.x
                            lastY = event.y
                            return true
                        }
                    } else if (event.action == MotionEvent.ACTION_UP) {
                        if (dragActive) {
                            // The change callback fires once, on release, rather than on every
                            // move.
                            getCallbacks()!!.onTargetsChanged()
                            dragActive = false
                            return true
                        }
                    }
                }
            }
            return false
        }
    }

    // True when the running tutorial rejects the event
    private fun sendEvent(event: Int, vararg args: EventArg): Boolean {
        // With no tutorial, null == false is false, so callers go ahead; only an explicit false
        // from dispatchEvent counts as a rejection.
        return tutorialController?.dispatchEvent(activity, event, *args) == false
    }

    private fun isManualMode(): Boolean {
        return getMode() == ContourFragment.Mode.MANUAL_INSERT_TARGETS || getMode() == ContourFragment.Mode.MANUAL_MOVE_TARGETS
    }

    // Whether the point lies inside the polygon formed by the targets
    private fun containsPoint(point: PointF): Boolean {
        // Fewer than three points enclose no area, so no contour drag can start.
        if (targets.size < 3) {
            return false
        }
        val contour = MatOfPoint2f()
        contour.fromList(getTargetsAsPoints())
        // With measureDist false, pointPolygonTest returns +1 inside, 0 on an edge and -1 outside,
        // so a point on the edge does not count.
        return Imgproc.pointPolygonTest(contour, Point(point.x.toDouble(), point.y.toDouble()), false) > 0
    }

    fun setContourDraggingEnabled(contourDraggingEnabled: Boolean) {
        this.contourDraggingEnabled = contourDraggingEnabled
    }

    private fun redraw() {
        // Passing the same transform as old and new reuses onTransformChanged to reposition every
        // target view.
        getViewport()?.let { onTransformChanged(it.transform, it.transform) }
    }

    private fun updateTargetLocation(index: Int) {
        // Before onCreateView the layout does not exist yet, and positioning is skipped.
        if (editorLayout == null) {
            return
        }
        val location = getEditor()!!.transform.mapPointF(getTargetPoints()[index])
        targets[index].setLocationSemantic(location)
    }

    private fun restoreState(savedInstanceState: Bundle) {
        // Runs from both onCreate and onActivityCreated; the redraw does nothing while
        // getViewport() returns null.
        setContourDraggingEnabled(savedInstanceState.getBoolean("isContourDraggingEnabled"))
        redraw()
    }

    override fun moveTarget(index: Int, dx: Float, dy: Float) {
        // The base class moves the stored point first, so the view is then placed from the updated
        // value.
        super.moveTarget(index, dx, dy)
        updateTargetLocation(index)
    }

    override fun updateLineVisibility() {
        super.updateLineVisibility()
        // Target views show only in the two manual modes.
        val visibility = if (isManualMode()) View.VISIBLE else View.INVISIBLE
        targets.forEach { it.visibility = visibility }
    }

    override fun checkMode(mode: ContourFragment.Mode) {
        when (mode) {
            // Only these four modes are accepted; any other mode throws.
            ContourFragment.Mode.HIDDEN, ContourFragment.Mode.VIEW, ContourFragment.Mode.MANUAL_INSERT_TARGETS, ContourFragment.Mode.MANUAL_MOVE_TARGETS -> { }
            else -> throw IllegalArgumentException("Illegal mode: $mode")
        }
    }

    override fun onTransformChanged(oldTransform: ViewTransform, newTransform: ViewTransform) {
        super.onTransformChanged(oldTransform, newTransform)
        if (editorLayout == null) {
            return
        }
        targets.indices.forEach { updateTargetLocation(it) }
    }

    /**
     * Each handler is bound to the index its target had when the view was created.
     */
    inner class TargetDragHandler(private val target: SemanticImageView,
                                  private val targetIndex: Int) : DragTouchListener(DragTouchListener.DragAxis.XY, target.semanticPointOffsetLeft.toInt()) {
        override fun getDragBounds() = getEditor()!!.contentBounds
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Outside move mode the touch is declined, so single targets cannot be dragged.
            return if (this@TargetOverlayFragment.getMode() == ContourFragment.Mode.MANUAL_MOVE_TARGETS) super.onTouch(v, event) else false
        }

        override fun onDragStart(v: View, event: MotionEvent) {
            if (isZoomedInPreviewEnabled()) {
                // In zoomed preview the editor pans to the target's position at drag start and
                // after every move.
                getEditor()!!.panBy(target.xSemantic, target.ySemantic)
            }
        }

        override fun onDragEnd(v: View, event: MotionEvent) {
            sendEvent(2202)
            if (isZoomedInPreviewEnabled()) {
                getEditor()!!.refresh()
            }
            // Repositions every view from its stored point once the drag ends.
            redraw()
            getCallbacks()?.onTargetsChanged()
        }

        override fun onDragMove(v: View, event: MotionEvent, x: Float, y: Float) {
            moveTarget(targetIndex, x, y)
            if (isZoomedInPreviewEnabled()) {
                getEditor()!!.panBy(target.xSemantic, target.ySemantic)
            }
        }
    }

    override fun addTargetView(targetCoordinates: PointF, insertAt: Int) {
        super.addTargetView(targetCoordinates, insertAt)
        val targetView = SemanticImageView(context)
        // The initial position maps the image-space point through the viewport transform.
        targetView.setLocationSemantic(getViewport()!!.transform.mapPointF(targetCoordinates))

        // Matches updateLineVisibility, so a target added outside manual mode starts hidden.
        if (!isManualMode()) {
            targetView.visibility = View.INVISIBLE
        }
        targetView.setOnTouchListener(TargetDragHandler(targetView, insertAt))
        targets.add(insertAt, targetView)
        // If the layout does not exist yet, the view stays only in the list and onCreateView
        // attaches it later.
        editorLayout?.addView(targetView)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.let { restoreState(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tutorialController = TutorialManager.getInstance(context).current
        savedInstanceState?.let { restoreState(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        val editorLayout = RelativeLayout(context)
        editorLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.editorLayout = editorLayout
        view.addView(editorLayout)
        // Views that outlive a view recreation are attached to the new layout.
        if (targets.isNotEmpty()) {
            targets.forEach { editorLayout.addView(it) }
        }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isContourDraggingEnabled", contourDraggingEnabled)
        super.onSaveInstanceState(outState)
    }

    override fun clearTargets() {
        super.clearTargets()
        // The layout holds only target views, so clearing it removes exactly the target views.
        editorLayout?.removeAllViews()
        targets.clear()
    }

    override fun removeLastTarget() {
        super.removeLastTarget()
        // Nothing to remove when there are no target views, even after the base call.
        if (targets.isEmpty()) {
            return
        }
        val last = targets.size - 1
        editorLayout?.removeView(targets[last])
        targets.removeAt(last)
    }
}
