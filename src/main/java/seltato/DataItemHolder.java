package seltato;

import java.io.Serializable;

import welroren.workflow.bo.DataItem;

/**
 * Holder class for a data item.
 *
 */
public class DataItemHolder implements Serializable {

  /** Determines if a de-serialized file is compatible with this class. */
  private static final long serialVersionUID = 100007;
  private DataItem dataItem;
  /**
   * A Boolean rather than a primitive, so the flag reads as null until set.
   */
  private Boolean flag;
  
  public Boolean getFlag() {
    return flag;
  }

  public void setFlag(Boolean flag) {
    this.flag = flag;
  }

  public void setDataItem(DataItem value) {
    dataItem = value;
  }
  
  public DataItem getDataItem() {
    return dataItem;
  }
}
