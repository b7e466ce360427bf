// Stand-in of the platform's DecimalField element.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

import kd.bos.entity.SummaryToField;

public class DecimalField extends Field<Object> {
    private int precision = 23;
    private int scale = 10;
    private BigDecimal defValue;
    private String minDataScope;
    private String maxDataScope;
    private String minDataScopeMark;
    private String maxDataScopeMark;
    private SummaryToField summaryToField;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public BigDecimal getDefValue() {
        return defValue;
    }

    public void setDefValue(BigDecimal defValue) {
        this.defValue = defValue;
    }

    public String getMinDataScope() {
        return minDataScope;
    }

    public void setMinDataScope(String minDataScope) {
        this.minDataScope = minDataScope;
    }

    public String getMaxDataScope() {
        return maxDataScope;
    }

    public void setMaxDataScope(String maxDataScope) {
        this.maxDataScope = maxDataScope;
    }

    public String getMinDataScopeMark() {
        return minDataScopeMark;
    }

    public void setMinDataScopeMark(String minDataScopeMark) {
        this.minDataScopeMark = minDataScopeMark;
    }

    public String getMaxDataScopeMark() {
        return maxDataScopeMark;
    }

    public void setMaxDataScopeMark(String maxDataScopeMark) {
        this.maxDataScopeMark = maxDataScopeMark;
    }

    public SummaryToField getSummaryToField() {
        return summaryToField;
    }

    public void setSummaryToField(SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }
}
