/*
 * Builds the field tree that the rule condition editor offers, from the custom parameters of the
 * editor's view. DefaultRuleTreeProcessor serves forms and entities; BillListRuleTreeProcessor
 * serves the fields and columns of a bill list.
 */
package kd.bos.designer.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

public interface IRuleTreeProcessor {

	/**
	 * Returns the root of the field tree for the condition editor shown in view.
	 */
	TreeNode initTree(IFormView view);
}
