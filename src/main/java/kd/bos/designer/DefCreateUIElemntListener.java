/*
 * Answers the designer's create-by-type event by looking up the dropped element type in the domain
 * model named by the page cache entry "modelType". If that type names a create class, an instance
 * of it is built and handles the event. Otherwise the element class is instantiated; if it
 * implements ICreateUIElement, it generates entity and UI elements, which MetadataSerializer turns
 * into maps and pushes to the designer. The designer, model type and serializer are cached on the
 * instance after first resolution, the element type until another type is asked for.
 * createUIByType must set the designer before any of them can be resolved.
 */
package kd.bos.designer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.CreateUIByTypeEvent;
import kd.bos.form.control.events.CreateUIElemntListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.CreateUIElementArgs;
import kd.bos.metadata.ICreateUIElement;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 根据元素模型类型在设计器上创建元素
 */
public final class DefCreateUIElemntListener implements CreateUIElemntListener {
  private static final Log log = LogFactory.getLog(DefCreateUIElemntListener.class);

  private static final String TYPE = "type";

  /**
   * Set from each event's source in createUIByType; getModelType reads the page cache through it,
   * so it must be assigned before any lookup.
   */
  private FormDesigner designer;

  private String modelType = null;

  private ElementType elementType = null;

  private String elementTypeKey = null;

  private MetadataSerializer template = null;

  /**
   * 获取模型类型标记
   */
  private String getModelType() {
    // Stays null while the designer or its view is missing, and is retried on the next call.
    if (modelType == null) {
      if (designer != null && designer.getView() != null) {
        modelType = designer.getView().getPageCache().get("modelType");
      }
    }
    return modelType;
  }

  private MetadataSerializer getTemplate() {
    if (template == null) {
      // Reached only after getElementType has found a non-blank model type, so the cached
      // serializer is bound to that type.
      template = new MetadataSerializer(getModelType());
    }

    return template;
  }

  private ElementType getElementType(String type) {
    if (elementType == null || !Objects.equals(type, elementTypeKey)) {
      String modelType = getModelType();
      // A blank model type, or one DomainModelType does not know, yields null, and createUIByType
      // then does nothing.
      if (StringUtils.isBlank(modelType)) {
        return null;
      }

      DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType);
      if (domainModelType == null) {
        return null;
      }

      elementType = domainModelType.getElementType(type);
      elementTypeKey = type;
    }

    return elementType;
  }

  @Override
  public void createUIByType(CreateUIByTypeEvent e) {
    designer = (FormDesigner) e.getSource();
    if (designer == null || designer.getView() == null) {
      return;
    }

    Map<String, Object> elementType = e.getElementType();
    // The palette entry's "type" value names the element type within the domain model.
    String type = (String) elementType.get(TYPE);

    ElementType attType = getElementType(type);
    if (attType == null) {
      return;
    }

    // A configured create class takes precedence; the element-class path runs only when no create
    // class is set or the delegate threw.
    if (createByListener(e, attType)) {
      return;
    }

    createByElementType(e, attType);
  }

  /**
   * 通过监听器创建组件
   */
  private boolean createByListener(CreateUIByTypeEvent e, ElementType elementType) {
    String createClassName = elementType.getCreateClassName();
    if (StringUtils.isBlank(createClassName)) {
      return false;
    }

    try {
      // The delegate receives the same event, so it builds its elements on the same designer and
      // container.
      CreateUIElemntListener listener =
          (CreateUIElemntListener) TypesContainer.createInstance(createClassName);
      listener.createUIByType(e);
      return true;
    } catch (RuntimeException exp) {
      log.error(exp);
      return false;
    }
  }

  /**
   * 通过元素类型创建
   */
  private boolean createByElementType(CreateUIByTypeEvent e, ElementType elementType) {
    String elementClassName = elementType.getClassName();
    if (StringUtils.isBlank(elementClassName)) {
      return false;
    }

    try {
      AbstractElement element =
          (AbstractElement) TypesContainer.createInstance(elementClassName);
      // Only elements that implement ICreateUIElement can produce their own entity and UI
      // elements; any other class ends the attempt.
      if (!(element instanceof ICreateUIElement)) {
        return false;
      }

      // The container arrives as a serialized map, so it is rebuilt as a metadata element to give
      // the generator its parent context and id.
      AbstractElement containerElement = deserializeEelement(e.getContainer());
      CreateUIElementArgs args = new CreateUIElementArgs(containerElement);
      ((ICreateUIElement) element).createUIElements(args);

      if (args.getUiElemens().isEmpty() && args.getEntityElements().isEmpty()) {
        return false;
      }

      Map<String, String> fieldTypes =
          new HashMap<String, String>(args.getEntityElements().size());

      // Entity elements are created first, under the container element's id, and their simple
      // class names are recorded by id for the UI pass below.
      for (AbstractElement entityElement : args.getEntityElements()) {
        designer.createEntityElement(containerElement.getId(), serializeElement(entityElement));

        fieldTypes.put(entityElement.getId(), entityElement.getClass().getSimpleName());
      }

      for (AbstractElement uiElement : args.getUiElemens()) {
        Map<String, Object> map = serializeElement(uiElement);
        // A FieldAp bound to a field created in this call gets that field's type. For example,
        // entity "f1" of class TextField gives its FieldAp the FieldType "TextField". Controls
        // bound to other fields get no FieldType.
        if (uiElement instanceof FieldAp) {
          String fieldId = ((FieldAp) uiElement).getFieldId();
          if (StringUtils.isNotBlank(fieldId)) {
            String fieldType = fieldTypes.get(fieldId);
            if (StringUtils.isNotBlank(fieldType)) {
              map.put("FieldType", fieldType);
            }
          }
        }
        designer.createUIElement(map, e.getContainer());
      }

      return true;
    } catch (RuntimeException exp) {
      log.error(exp);
      return false;
    }
  }

  private AbstractElement deserializeEelement(Map<String, Object> map) {
    MetadataSerializer template = getTemplate();
    return (AbstractElement) template.deserializeFromMap(map, null);
  }

  private Map<String, Object> serializeElement(AbstractElement element) {
    MetadataSerializer template = getTemplate();
    return template.serializeToMap(element);
  }
}
