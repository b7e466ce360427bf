/*
 * Prepares the custom params of the property editors that the list designer opens. Each method
 * works only on the editor's show parameter: it puts in the list context (the entity items cached
 * by BillListCDWDesignerPlugin.loadData), and for some editors what they need of the list layout
 * the sub-designer holds, or of the context the designer sent with the click.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyEvent;

public class BillListCDWDesignerUtil {

    private static final String CONTEXT = "context";

    /**
     * Key under which an editor keeps the context the designer sent with the click, when its own
     * context param is replaced by the list context.
     */
    private static final String FORM_CONTEXT = "formContext";

    private static final String SCHEME_FILTER_VIEW = "schemefilterview";

    private BillListCDWDesignerUtil() {
    }

    /**
     * The list picture editor picks a picture field of the entity: it gets the list context.
     */
    public static void listPictured(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
        showParameter.setCustomParam(CONTEXT, plugin.getContext());
    }

    /**
     * The batch scheme-filter editor and the compare-type editor get the list context and, as
     * schemeFilterColumns, the columns the list's scheme filter view holds now.
     */
    public static void batchSetFilterOrCompareTypeConfig(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
        showParameter.setCustomParam(CONTEXT, plugin.getContext());
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Map<String, Object> item : getListItems(plugin)) {
            if (SCHEME_FILTER_VIEW.equals(item.get("ParentId"))) {
                columns.add(item);
            }
        }
        showParameter.setCustomParam("schemeFilterColumns", columns);
    }

    /**
     * The client-rule editors read the form (here: the list layout's items) first and the entity
     * items second.
     */
    public static void clientRulesOrListClientRules(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
        List<Object> context = new ArrayList<>(2);
        context.add(getListItems(plugin));
        context.add(plugin.getContext());
        showParameter.setCustomParam(CONTEXT, context);
    }

    /**
     * The list column and list field editors pick fields of the entity: they get the list context,
     * and keep the designer's context of the click (the list layout) as formContext.
     */
    public static void listColumnConfigOrListFieldId(BillListCDWDesignerPlugin plugin, PropertyEvent e, FormShowParameter showParameter) {
        showParameter.setCustomParam(FORM_CONTEXT, e.getParam().get(CONTEXT));
        showParameter.setCustomParam(CONTEXT, plugin.getContext());
    }

    /**
     * The filter editor reads the entity items first and the clicked control second: the last
     * slice of the designer's context of the click.
     */
    @SuppressWarnings("unchecked")
    public static void filtersEditNew(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
        Object clickContext = showParameter.getCustomParam(CONTEXT);
        Object sourceSlice = new ArrayList<>();
        if (clickContext instanceof List && !((List<Object>) clickContext).isEmpty()) {
            List<Object> slices = (List<Object>) clickContext;
            sourceSlice = slices.get(slices.size() - 1);
        }
        List<Object> context = new ArrayList<>(2);
        context.add(plugin.getContext());
        context.add(sourceSlice);
        showParameter.setCustomParam(CONTEXT, context);
    }

    /**
     * The items of the list layout the sub-designer holds, none when it holds no layout.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getListItems(BillListCDWDesignerPlugin plugin) {
        FormDesigner designer = plugin.getView().getControl("subformdesigner");
        Map<String, Object> content = designer == null ? null : designer.getContent();
        Object formMeta = content == null ? null : content.get("formmeta");
        Object items = formMeta instanceof Map ? ((Map<String, Object>) formMeta).get("Items") : null;
        return items instanceof List ? (List<Map<String, Object>>) items : new ArrayList<>();
    }
}
