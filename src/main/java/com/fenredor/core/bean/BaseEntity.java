/*
 * Marks its subclasses Serializable so they can be put in an Intent or Bundle.
 */
package com.fenredor.core.bean;

import java.io.Serializable;

/**
 * 实体基类<br>
 * Beans extend it so they can travel in an Intent or Bundle as a Serializable extra.
 */
public class BaseEntity implements Serializable {

	/**
	 * A fixed id keeps serialized forms compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

}
