package com.almero.app.skypen_extend.component.listener;

/**
 * Callback from the template dialog, passing a density and an orientation to create the template
 * with.
 */
public interface TemplateDialogListener {
	void createTemplate(int density, int orientation);
}
