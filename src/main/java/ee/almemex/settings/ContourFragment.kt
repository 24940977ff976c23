/*
 * Draws a closed contour over a map as a chain of LineView edges, one per stored point, where edge
 * i runs from point i to point i+1 and the last edge wraps back to point 0. Points stay in
 * unmapped content coordinates, and each edge's on-screen endpoints come from mapping them through
 * the host viewport's transform. onTransformChanged rebuilds every endpoint whenever that
 * transform changes. Points can be set before any view exists, and onCreateView then builds one
 * edge per point; edges can only be built after attachActivity (run from onAttach) has set a host.
 */
package ee.almemex.settings

import android.app.Activity
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import ee.almemex.R.id as IdRes
import ee.almemex.models.IntPair
import ee.almemex.mapview.MapController
import ee.almemex.mapview.MapViewport
import ee.almemex.ui.view.LineView
import ee.almemex.util.GeometryUtils
import ee.almemex.viewport.ContourValidator
import ee.almemex.viewport.ViewTransform
import kotlin.math.roundToInt
import org.opencv.core.Point

/**
 * Once the layout exists, lines and points have equal size and lines[i] is the edge leaving
 * points[i].
 */
open class ContourFragment : Fragment(), MapViewport.ViewportListener {

    enum class Mode {
        HIDDEN,
        MANUAL_INSERT_TARGETS,
        MANUAL_MOVE_TARGETS,
        VIEW,
        AUTO_EDIT_CONTOUR
    }

    interface Callbacks {
        fun onTargetsChanged()
    }

    /**
     * Content-coordinate points; moveTarget edits these objects in place, and getTargetPoints
     * hands out this same list.
     */
    private val points = ArrayList<PointF>()
    /**
     * Stays empty until onCreateView builds the edges.
     */
    private val lines = ArrayList<LineView>()
    private var layout: RelativeLayout? = null
    private var lineLayer: RelativeLayout? = null

    private var editor        : MapController? = null
    private var callbacks     : Callbacks?     = null
    private var mode          : Mode           = Mode.VIEW
    /**
     * Applied to every edge; highlightIntersections resets all edges to this value before marking
     * crossings with another value.
     */
    private var paint         : Int            = 1
    private var host          : MapViewport?   = null
    private var zoomedInPreviewEnabled: Boolean = true

    /**
     * Edges are shown only in these modes, so HIDDEN and MANUAL_INSERT_TARGETS hide them.
     */
    private fun isInteractive(): Boolean = mode == Mode.MANUAL_MOVE_TARGETS
            || mode == Mode.VIEW
            || mode == ContourFragment.Mode.AUTO_EDIT_CONTOUR

    /**
     * Runs from both onCreate and onActivityCreated when a bundle exists; setTargets clears first,
     * so the second run rebuilds the points rather than duplicating them.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        setMode(savedInstanceState.getSerializable("mode") as Mode)
        setPaint(savedInstanceState.getInt("paint"))
        setTargets(savedInstanceState.getParcelableArrayList<PointF>("targets")!!)
        this.zoomedInPreviewEnabled = savedInstanceState.getBoolean("isZoomedInPreviewEnabled")
    }

    /**
     * The activity must implement MapViewport or the cast throws. editor and callbacks change only
     * when the activity is null or implements their type, so an activity lacking them keeps the
     * earlier values. Passing null detaches from the old host.
     */
    fun attachActivity(activity: Activity?) {
        if (host === activity) return
        host?.removeListener(this)
        host = activity as MapViewport?
        if (activity == null || activity is MapController)
            editor = activity as MapController?
        if (activity == null || activity is Callbacks)
            callbacks = activity as Callbacks?
        host?.addListener(this)
    }

    /**
     * checkMode runs first, so a rejected mode leaves the current mode and visibility unchanged.
     */
    fun setMode(mode: Mode) {
        checkMode(mode)
        this.mode = mode
        updateLineVisibility()
    }

    fun setPaint(pointDrawable: Int) {
        this.paint = pointDrawable
        for (v in lines) {
            v.setPaint(pointDrawable)
            v.invalidate()
        }
    }

    /**
     * @param pixels Array of consecutive contour points in integer pixel coordinates
     */
    fun setTargetsFromPixels(pixels: List<IntPair>) {
        setTargets(pixels.map { PointF(it.first.toFloat(), it.second.toFloat()) })
    }

    /**
     * @param points Array of consecutive contour points
     */
    fun setTargets(points: List<PointF>) {
        // Each point goes through addTarget, which also builds its edge view if the layout already
        // exists.
        clearTargets()
        for (contourPoint in points)
            addTarget(contourPoint)
    }

    fun setTargetsFromPoints(points: List<Point>) {
        setTargets(points.map { PointF(it.x.toFloat(), it.y.toFloat()) })
    }

    fun setZoomedInPreviewEnabled(isZoomedInPreviewEnabled: Boolean) {
        this.zoomedInPreviewEnabled = isZoomedInPreviewEnabled
    }

    /**
     * dx and dy arrive in view pixels and unmapScale turns them into content units. The point's
     * own edge gets a new start and the preceding edge a new stop. This needs a non-null editor.
     */
    protected open fun moveTarget(index: Int, dx: Float, dy: Float) {
        val converter = editor!!.transform
        val target = points[index]
        target.x += converter.unmapScale(dx.toDouble()).toFloat()
        target.y += converter.unmapScale(dy.toDouble()).toFloat()
        if (layout == null) return
        val v = converter.mapPointF(target)
        val edge1 = lines[index]
        edge1.startX = v.x
        edge1.startY = v.y
        edge1.invalidate()
        // Wraps to the last edge for index 0; with 4 edges that is (0 - 1 + 4) % 4 = 3.
        val edge2 = lines[(index - 1 + lines.size) % lines.size]
        edge2.stopX = v.x
        edge2.stopY = v.y
        edge2.invalidate()
    }

    /**
     * Each shared endpoint is rewritten twice, once as a start and once as a stop, which still
     * leaves every edge consistent.
     */
    protected fun moveAllTargets(dx: Float, dy: Float) {
        for (i in points.indices) {
            moveTarget(i, dx, dy)
        }
    }

    protected open fun updateLineVisibility() {
        val visibility = if (isInteractive()) View.VISIBLE else View.INVISIBLE
        for (v in lines) {
            v.visibility = visibility
        }
    }

    /**
     * The base class accepts only HIDDEN and VIEW; an override can allow the other modes.
     */
    protected open fun checkMode(mode: Mode) {
        require(mode == ContourFragment.Mode.HIDDEN || mode == ContourFragment.Mode.VIEW
        ) { "Illegal mode: $mode" }
    }

    override fun onTransformChanged(oldConverter: ViewTransform, newConverter: ViewTransform) {
        if (layout == null) return
        // move lines
        for (n in points.indices) {
            // The final edge closes the contour back to point 0.
            val n2 = (n + 1) % points.size
            val edge1 = lines[n]
            val p1 = newConverter.mapPointF(points[n])
            val p2 = newConverter.mapPointF(points[n2])

            edge1.setStart(p1)
            edge1.setStop(p2)
            edge1.invalidate()
        }
    }

    fun addTarget(targetCoordinates: PointF) {
        points.add(targetCoordinates)
        if (layout == null) return
        // Target has been added to points list, but not lines list yet.
        addTargetView(targetCoordinates, points.size - 1)
    }

    /**
     * Builds the edge from this point to the next one, which for an appended point is point 0,
     * inserts it at index, then points the preceding edge's stop at this point. Appending C to A,B
     * turns edge B→A into B→C and adds C→A.
     */
    protected open fun addTargetView(targetCoordinates: PointF, index: Int) {

        // Edges need the host transform, so building views before attachment fails here.
        val host = this.host
                ?: throw IllegalStateException("Must set activity or wait for" +
                        " fragment to be attached before creating views")
        val p1 = host.transform.mapPointF(targetCoordinates)
        val p2 = host.transform.mapPointF(
                points[(index + 1) % points.size])

        val line = LineView(context)
        line.setPaint(paint)
        line.setStart(p1)
        line.setStop(p2)

        if (!isInteractive())
            line.visibility = View.INVISIBLE

        // Inserted before addView so that lines.size counts the new edge when the preceding index
        // is computed below.
        lines.add(index, line)

        lineLayer!!.addView(line)

        if(!lines.isEmpty()) {
            val n1 = GeometryUtils.wrapIndex((index - 1), lines.size)

            lines[n1].setStop(p1)
        }
    }

    protected fun getEditor(): MapController? {
        return editor
    }

    protected fun getViewport(): MapViewport? {
        return host
    }

    /**
     * After onCreateView this restore replaces the points again, and clearTargets discards the
     * views just built.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null)
            restoreState(savedInstanceState)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        attachActivity(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null)
            restoreState(savedInstanceState)
    }

    /**
     * Rebuilds every edge from points. lines is cleared first because its views belonged to a
     * layout that is no longer shown.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val layout = RelativeLayout(context)
        layout.setId(IdRes.contourLayout)
        layout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        this.layout = layout

        val lineLayer = RelativeLayout(context)
        lineLayer.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        this.lineLayer = lineLayer

        layout.addView(lineLayer)

        lines.clear()
        for (i in points.indices) {
            addTargetView(points[i], i)
        }

        updateLineVisibility()

        return this.layout
    }

    /**
     * Unregisters from the host before the fragment loses its activity.
     */
    override fun onDetach() {
        attachActivity(null)
        super.onDetach()
    }

    /**
     * Keys must match those read in restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("mode", mode)
        outState.putSerializable("paint", paint)
        outState.putParcelableArrayList("targets", points)
        outState.putBoolean("isZoomedInPreviewEnabled", zoomedInPreviewEnabled)
        super.onSaveInstanceState(outState)
    }

    fun getMode() : Mode {
        return mode
    }

    protected fun getCallbacks(): Callbacks? {
        return callbacks
    }

    /**
     * Rounds each coordinate to the nearest integer, so 2.5 becomes 3.
     */
    fun getTargetPixels(): List<IntPair> {
        return points.map { IntPair(it.x.roundToInt(), it.y.roundToInt()) }
    }

    /**
     * Returns the live list, so changes through it bypass the edge views.
     */
    protected fun getTargetPoints(): ArrayList<PointF> {
        return points
    }

    fun getTargetsAsPoints(): List<Point> {
        return points.map { Point(it.x.toDouble(), it.y.toDouble()) }
    }

    fun getTargetCount(): Int {
        return points.size
    }

    fun isZoomedInPreviewEnabled(): Boolean {
        return zoomedInPreviewEnabled
    }

    /**
     * Tests each pair of non-adjacent edges in view coordinates. n2 starts at n1 + 2 to skip
     * neighbours. With 4 edges only (0,2) and (1,3) are tested, because (0,3) share point 0.
     * Returns true if any pair crosses.
     */
    fun highlightIntersections(): Boolean {
        for (line in lines) {
            line.setPaint(paint)
        }
        var foundIntersection = false
        for (n1 in lines.indices) {
            for (n2 in n1 + 2 until lines.size) {
                // The first and the last line share a point, so they are not checked
                if (n1 == 0 && n2 == lines.size - 1) continue
                if (ContourValidator.viewLinesIntersect(lines[n1], lines[n2])) {
                    lines[n1].setPaint(5)
                    lines[n2].setPaint(5)
                    foundIntersection = true
                }
            }
        }
        return foundIntersection
    }

    open fun clearTargets() {
        lineLayer?.removeAllViews()
        lines.clear()
        points.clear()
    }

    /**
     * The edge before the removed one takes over its stop, which is point 0, so A,B,C becomes A,B
     * with B→A still closing the contour.
     */
    open fun removeLastTarget() {
        if (points.isEmpty()) return
        val lastIndex = points.size - 1
        // Before the view is created only the point is kept.
        if (layout == null) {
            points.removeAt(lastIndex)
            return
        }
        if (lastIndex > 0)
            lines[lastIndex - 1].setStop(lines[lastIndex].getStop())
        lineLayer!!.removeView(lines[lastIndex])
        lines.removeAt(lastIndex)
        points.removeAt(lastIndex)
    }
}
