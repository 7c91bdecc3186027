/*
 * Base for curves backed by one PointList. Only that list is written as primary data and read back
 * by the DataBuffer constructor, the other persistence hooks do nothing, and lookup is a reusable
 * Bracket for subclass time searches.
 */
package app.drawing;

public abstract class CurveHandle extends ConstantCurve {
    protected PointList anchor;
	protected final PointList.Bracket lookup;
	
	public CurveHandle(PointList anchor) {
		this.anchor = anchor;
		this.lookup = new PointList.Bracket();
	}
    
    /*
     * 获取对应的PointList.
     */
	public final PointList getAnchor() {
		return anchor;
	}
	
	@Override
	public void writePrimary(DataBuffer out) {
		out.writeObject(anchor);
	}

	public CurveHandle(DataBuffer in) {
		this((PointList)in.readObject());
	}
	
	@Override
	public void writeSecondary(DataBuffer out) {		
	}
	
	@Override
	public void readFrom(DataBuffer in) {
	}
	
	@Override
	public void onLoaded() {
	}
}
