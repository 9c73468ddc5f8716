package com.jallania.reader.bookutils.flexicontent.moduleV1;

import android.view.View;

/**
 * A flexicontent module: its type (1 for a button), its id, which orders the modules in the
 * panel, and the view that shows it.
 */
public abstract class Module
{
	private int moduleType;
	private int id;

	public Module(final int moduleType, final int id)
	{
		this.moduleType = moduleType;
		this.id = id;
	}

	public int getModuleType()
	{
		return moduleType;
	}

	public int getId()
	{
		return id;
	}

	public abstract View getView();
}
