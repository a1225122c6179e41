/*
 * Contract for turning a string with placeholders into its filled form.
 */
package net.tornetro.sdk.config.template;

public interface TemplateFormatter {
    String format(String targetValue);
}
