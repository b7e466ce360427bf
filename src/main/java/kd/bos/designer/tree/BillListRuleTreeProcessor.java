/*
 * Builds the field tree for a list or entry rule editor from the form metadata under design.
 * initTree gets the metadata either from the custom params (custom design) or from
 * PropertyEditHelper. It then finds the entry, list grid, list card or card entry matching the
 * edited control id, and turns that control's fields, columns and nested containers into nodes
 * under a root named after the form. getContainer recurses through containers and addNode creates
 * each leaf. Node ids are therefore field keys, or list field ids for list columns.
 */
package kd.bos.designer.tree;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.cardentry.CardEntryViewAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;

public class BillListRuleTreeProcessor implements IRuleTreeProcessor {
	@Override
	public TreeNode initTree(IFormView view) {
		Map<String, Object> params = view.getFormShowParameter().getCustomParams();
		// A missing isCustomDesign, or any value other than "true", parses as false and takes the
		// PropertyEditHelper path.
		boolean isCustomDesign = Boolean.parseBoolean((String)params.get("isCustomDesign"));
		String controlId;
		List<Map<String,Object>> formContext = null;
		if(isCustomDesign){
			List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)params.get("context");
			if(context != null){
				// Only the first context list is used as form metadata. A null context leaves
				// formContext null, and the method then returns null.
				formContext = context.get(0);
			}
			controlId = (String)params.get("controlId");
		}else{
			PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
			controlId = propertyEditHelper.getItemId(view);
			formContext = propertyEditHelper.getFormMeta(view);
		}
		if(formContext == null){
			return null;
		}
		TreeNode entryNode;
		FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(formContext);
		// The index is built before the root and items are read from the metadata.
		formMetadata.createIndex();
		String rootId = formMetadata.getRootAp().getKey();
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId(rootId);
		// Uses the root key as the label when the root has no name.
		if (formMetadata.getRootAp().getName() == null) {
			root.setText(rootId);
		} else {
			root.setText(formMetadata.getRootAp().getName().toString());
		}
		for (ControlAp<?> control : formMetadata.getItems()) {
			if (!(control instanceof EntryAp) && !(control instanceof ListGridViewAp)
					&& !(control instanceof ListCardViewAp) && !(control instanceof CardEntryViewAp)) {
				continue;
			}
			if (control instanceof ListCardViewAp) {
				// A list card view is matched through its first CardRowPanelAp child, so the row
				// panel's id, not the card view's, is compared with controlId. Containers inside
				// are flattened into the root, and fields and list columns become leaves.
				Optional<ControlAp<?>> op = ((ContainerAp) control).getItems().stream()
						.filter(item -> item instanceof CardRowPanelAp).findFirst();
				if (op.isPresent()) {
					control = op.get();
					for (ControlAp<?> controlAp : ((ContainerAp) control).getItems()) {
						if (control.getId().equals(controlId)) {
							if (controlAp instanceof ContainerAp || controlAp instanceof FieldAp
									|| controlAp instanceof ListColumnAp) {
								if (controlAp instanceof ContainerAp) {
									entryNode = root;
									getContainer(entryNode, (ContainerAp) controlAp);
								} else {
									addNode(controlAp, root);
								}
							}
						}
					}
				}
				continue;
			}
			else if (control instanceof CardEntryViewAp) {
				// Same as the list card case, but goes through the first CardEntryRowAp and does
				// not accept list columns.
				Optional<ControlAp<?>> op = ((ContainerAp) control).getItems().stream()
				.filter(item -> item instanceof CardEntryRowAp).findFirst();
				if (op.isPresent()) {
					control = op.get();
					for (ControlAp<?> controlAp : ((ContainerAp) control).getItems()) {
						if (control.getId().equals(controlId)) {
							if (controlAp instanceof ContainerAp || controlAp instanceof FieldAp) {
								if (controlAp instanceof ContainerAp) {
									entryNode = root;
									getContainer(entryNode, (ContainerAp) controlAp);
								} else {
									addNode(controlAp, root);
								}
							}
						}
					}
				}
				continue;
			}
			for (ControlAp<?> controlAp : ((ContainerAp) control).getItems()) {
				// For entries and list grids, the control's own id must match; only fields, list
				// columns and column groups are taken.
				if (control.getId().equals(controlId)) {
					if (controlAp instanceof FieldAp || controlAp instanceof ListColumnAp || controlAp instanceof ListColumnGroupAp) {
						// A taken item that is also a container gets its own node under the root,
						// with the root as parent id and its content nested below it.
						if (controlAp instanceof ContainerAp) {
							TreeNode treeNode = new TreeNode();
							treeNode.setId(controlAp.getKey());
							treeNode.setText(controlAp.getName().toString());
							treeNode.setParentid(root.getId());
							entryNode = treeNode;
							getContainer(entryNode, (ContainerAp) controlAp);
							root.addChild(treeNode);
						} else {
							addNode(controlAp, root);
						}
					}
				}
			}
		}
		return root;
	}

	/**
	 * Recursive walk: fields and list columns become leaves of entryNode, and non-empty containers
	 * become child nodes holding their own content. Empty containers and other controls add
	 * nothing.
	 */
	private static void getContainer(TreeNode entryNode, ContainerAp<?> control) {
		for (ControlAp<?> controlAp : control.getItems()) {
			if (controlAp instanceof FieldAp || controlAp instanceof ListColumnAp) {
				addNode(controlAp, entryNode);
			} else if (controlAp instanceof ContainerAp) {
				if (!((ContainerAp) controlAp).getItems().isEmpty()) {
					TreeNode treeNode = new TreeNode();
					treeNode.setId(controlAp.getKey());
					treeNode.setText(controlAp.getName().toString());
					// The parent id is the id of the node the child is attached to.
					treeNode.setParentid(entryNode.getId());
					getContainer(treeNode, (ContainerAp) controlAp);
					entryNode.addChild(treeNode);
				} 
			}
		}
	}
  /**
   * Creates one leaf labelled "name(id)"; for example, a field named Amount with key amount gives
   * "Amount(amount)". A null name gives an empty label. List columns use their list field id for
   * both the node id and the label suffix.
   */
  private static void addNode(ControlAp<?> controlAp, TreeNode root) {
		TreeNode fieldNode = new TreeNode();
		fieldNode.setParentid(root.getId());
		if (controlAp instanceof ListColumnAp) {
			ListColumnAp	listColumnAp = (ListColumnAp) controlAp;
			fieldNode.setId(listColumnAp.getListFieldId());
			fieldNode.setText(controlAp.getName() == null ? ""
					: controlAp.getName()+"("+listColumnAp.getListFieldId()+")");
		} else {
			fieldNode.setId(controlAp.getKey());
			fieldNode.setText(controlAp.getName() == null ? ""
					: controlAp.getName()+"("+controlAp.getKey()+")");
		}

		root.addChild(fieldNode);
  }
}
