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
