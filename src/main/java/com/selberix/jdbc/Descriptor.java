package com.selberix.jdbc;

/**
 * Column type, precision, scale and nullability. A nullable value of 1 means nullable; the empty
 * constructor leaves every field 0.
 */
class Descriptor
{
	protected int type;
	protected int precision;
	protected int scale;
	protected int nullable;
	/** Column name and table name, for columns */
	protected String name;
	protected String tableName;
	/** Parameter mode: 1 in, 2 in/out, 4 out, 5 or more an entry the user does not number */
	protected int mode;

	Descriptor()
	{
	}

    Descriptor(int typ)
    {
        type = typ;
        precision = 0;
        scale = 0;
		nullable = 1; // nullable
    }


	Descriptor(int typ,int prec,int scl)
	{
		type = typ;
		precision = prec;
		scale = scl;
		nullable = 1; // nullable
	}
}
