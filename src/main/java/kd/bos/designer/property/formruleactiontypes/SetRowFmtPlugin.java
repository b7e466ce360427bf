/*
 * Lets a designer edit one row display style for a form rule action: a background colour, a
 * foreground colour and a font size. afterCreateNewData loads the first entry of the incoming
 * DisplayStyles JSON into three model fields. Clicking "labcustom" opens a modal style dialog, and
 * closedCallBack writes the bc/fs/fc values it returns back into the same fields. getOutConfig
 * serialises those fields into the output JSON. Colours are free values, so resetComboItems adds
 * each one to its combo's items before it is set.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.rule.IBizRuleEditor;

public class SetRowFmtPlugin extends AbstractFormPlugin implements IBizRuleEditor {

  /**
   * Key names inside a serialized DisplayStyle map; both reading and writing use them.
   */
  private static final String BACKGROUND_COLOR = "BackgroundColor";

  private static final String FORE_COLOR = "ForeColor";

  private static final String FONT_SIZE = "FontSize";
  private static final String ROW_INDEX = "rowIndex";

  /**
   * Model field keys for the three style values; getOutConfig reads them back by these keys.
   */
  static final String fieldFontSize = "fontsize";
  static final String fieldFontColor = "forecolor";
  static final String fieldBackColor = "backgroudcolor";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners("labcustom");
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // "value" holds the previously saved configuration as JSON; when it is absent the fields keep
    // their defaults.
    Object value = getView().getFormShowParameter().getCustomParams().get("value");
    if (value != null) {
      Map<String, Object> valueMap = SerializationUtils.fromJsonString(value.toString(), Map.class);
      List<Map<String, Object>> list = (List<Map<String, Object>>) valueMap.get("DisplayStyles");
      if (list != null && !list.isEmpty()) {
        // Only the first style in DisplayStyles is loaded; any further entries are ignored.
        Map<String, Object> exp = list.get(0);
        if(exp.get(BACKGROUND_COLOR) !=null) {
          // The colour is registered as a combo item (caption and value both the colour string) so
          // the combo can hold a value outside its predefined list.
          List<ComboItem> bgCombolist = new ArrayList<>(10);
          bgCombolist.add(new ComboItem(new LocaleString(exp.get(BACKGROUND_COLOR).toString()),exp.get(BACKGROUND_COLOR).toString()));
          resetComboItems(fieldBackColor,bgCombolist);
          this.getModel().setValue(fieldBackColor, exp.get(BACKGROUND_COLOR));
        }
        if(exp.get(FORE_COLOR) !=null) {
          List<ComboItem> bcCombolist = new ArrayList<>(10);
          bcCombolist.add(new ComboItem(new LocaleString(exp.get(FORE_COLOR).toString()),exp.get(FORE_COLOR).toString()));
          resetComboItems(fieldFontColor,bcCombolist);
          this.getModel().setValue(fieldFontColor, exp.get(FORE_COLOR));
        }
        // A missing font size becomes 12, the same value getOutConfig leaves out when writing.
        this.getModel().setValue(fieldFontSize, exp.get(FONT_SIZE) == null ? BigDecimal.valueOf(12) : exp.get(FONT_SIZE));
      }
    }
    super.afterCreateNewData(e);
  }
  @Override
  public String getOutConfig() {
    Map<String,Object> exp = new HashMap<>();
    Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    String controlId = (String) customParams.get("controlId");
    BigDecimal fontSize = (BigDecimal)this.getModel().getValue(SetRowFmtPlugin.fieldFontSize);
    String foreColor = (String)this.getModel().getValue(SetRowFmtPlugin.fieldFontColor);
    String backColor = (String)this.getModel().getValue(SetRowFmtPlugin.fieldBackColor);

    Map<String, Object> map = new HashMap<>(8);

    map.put(BACKGROUND_COLOR, backColor);
    map.put(FORE_COLOR, foreColor);
    // Size 12 is treated as the default and not written; for example, 14 gives "FontSize":14 and
    // 12 gives no key. BigDecimal.equals also compares scale, so 12.00 is still written.
    if(!fontSize.equals(BigDecimal.valueOf(12))) {
      map.put(FONT_SIZE, fontSize);
    }
    map.put("_Type_", "DisplayStyle");
    // Id ties the style to the control named by the "controlId" custom parameter.
    map.put("Id", controlId);
    List<Map<String, Object>> list = new ArrayList<>(3);
    list.add(map);
    // The list is serialized on its own first, so the returned JSON carries DisplayStyles as a
    // JSON string nested inside the outer object.
    exp.put("DisplayStyles", SerializationUtils.toJsonString(list));
    return SerializationUtils.toJsonString(exp);
  }
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    // The dialog returns a JSON string with optional keys bc, fs and fc; closing it without data
    // leaves the fields unchanged. The action id is not checked, so every closed child form is
    // handled here.
    String retData = (String) e.getReturnData();
    if(retData == null) {
      return;
    }
    Map<String,Object> map = SerializationUtils.fromJsonString(retData, Map.class);

    if(map.get("bc") !=null) {
      List<ComboItem> bgCombolist = new ArrayList<>();
      bgCombolist.add(new ComboItem(new LocaleString(map.get("bc").toString()),map.get("bc").toString()));
      resetComboItems(fieldBackColor,bgCombolist);
      this.getModel().setValue(fieldBackColor, map.get("bc"));
    }
    if(map.get("fs") !=null) {
      this.getModel().setValue(fieldFontSize, map.get("fs"));
    }
    if(map.get("fc") !=null) {
      List<ComboItem> bcCombolist = new ArrayList<>();
      bcCombolist.add(new ComboItem(new LocaleString(map.get("fc").toString()),map.get("fc").toString()));
      resetComboItems(fieldFontColor,bcCombolist);
      this.getModel().setValue(fieldFontColor, map.get("fc"));
    }
    super.closedCallBack(e);
  }
  @Override
  public void click(EventObject e) {

    // Opens the style dialog modally inside the "formrulepanel" container, passing the caller's
    // context.
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.getOpenStyle().setTargetKey("formrulepanel");
    formShowParameter.setFormId("ide_displayformate");
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

    // 返回后调用
    formShowParameter.setCloseCallBack(new CloseCallBack(this, "comfirm"));
    formShowParameter.setCustomParam("context", customParams.get("context"));
    // Fixed starting values are sent (row -1, size 12, white background, dark text), not the
    // current field values.
    formShowParameter.setCustomParam(ROW_INDEX, -1);
    formShowParameter.setCustomParam("fs", 12);
    formShowParameter.setCustomParam("bc", "#FFFFFF");
    formShowParameter.setCustomParam("fc", "#212121");
    formShowParameter.setCustomParam("fromTag", RuleTriggerContainer.BillList);
    getView().showForm(formShowParameter);
  }

  /**
   * Rebuilds a combo's items as its predefined items followed by the given ones. The result is set
   * only on the control, not on the property.
   */
  private void resetComboItems(String key,List<ComboItem> combolist) {
    ComboProp comboProp = (ComboProp) this.getModel().getProperty(key);
    List<ValueMapItem> items = comboProp.getComboItems();
    ComboEdit comboEdit = this.getControl(key);

    List<ComboItem> newCombolist = new ArrayList<>();
    items.forEach(obj->{
      ComboItem comboItem = new ComboItem(obj.getName(), obj.getValue());
      newCombolist.add(comboItem);
    });
    combolist.forEach(obj->{
      // Skips an added item when the list already contains a probe item with the same value and an
      // empty caption.
      if(newCombolist.contains(new ComboItem(new LocaleString(""), obj.getValue()))){
        return;
      }
      ComboItem comboItem = new ComboItem(obj.getCaption(), obj.getValue());
      newCombolist.add(comboItem);
    });
    comboEdit.setComboItems(newCombolist);
  }
}
