/*
 * Callback that receives a field's text value together with an int tag.
 */
package unnamed;

public interface FieldSetter {
	public void setFieldValue(String value, int tag);
}
