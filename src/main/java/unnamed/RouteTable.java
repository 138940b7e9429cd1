/*
 * Holds the parts of a route as columns of a ClassTable, laid out by a RoutePart type descriptor
 * built in the constructor. The getters read those columns by fixed index in table.data. The order
 * of the addMember calls and these indexes must therefore stay in step.
 */
package unnamed;

public final class RouteTable
{
	final ClassTable table;

	final int routeIndex;

	boolean changed;

	private final TypeDescriptor schema;

	RouteTable( int id )
	{
		this.routeIndex = id;

		this.changed = false;

		this.schema = new TypeDescriptor( "RoutePart", (short)2 );

		this.schema.addMember( "length", TypeDescriptor.getType( 0 ) );

		this.schema.addMember( "time", TypeDescriptor.getType( 0 ) );

		this.schema.addMember( "seqno", TypeDescriptor.getType( 2 ) );

		this.schema.addMember( "type", TypeDescriptor.getType( 2 ) );

		this.schema.addMember( "startDir", TypeDescriptor.getType( 2 ) );

		this.schema.addMember( "endDir", TypeDescriptor.getType( 2 ) );

		this.schema.addMember( "name", TypeDescriptor.findType( "string" ) );

		this.schema.addMember( "point", TypeDescriptor.getType( 0 ) );

		this.schema.addMember( "x", TypeDescriptor.getType( 0 ) );

		this.schema.addMember( "y", TypeDescriptor.getType( 0 ) );

		this.table = new ClassTable();

		this.table.init( this.schema );
	}

	public final int[] getXs()
	{
		return (int[])this.table.data[9];
	}

	public final int[] getYs()
	{
		return (int[])this.table.data[10];
	}

	public final int size()
	{
		// The number of parts is the length of the array in column 0.
		return ((int[])this.table.data[0]).length;
	}

	public final String getName( int seqno )
	{
		return this.table.createCursor( seqno+1, 6, null ).getString();
	}

	public final int getTime( int seqno )
	{
		return ((int[])this.table.data[1])[seqno];
	}

	public final short getStartDir( int seqno )
	{
		return ((short[])this.table.data[4])[seqno];
	}

	public final short getEndDir( int seqno )
	{
		return ((short[])this.table.data[5])[seqno];
	}

	/**
	 * Part 0 starts at 0. Any later part starts at the entry stored for the part before it, so
	 * seqno 3 reads offsets[2].
	 */
	public final int getPointStart( int seqno )
	{
		int[] offsets = (int[])this.table.data[8];
		if( seqno == 0 )
			return 0;
		return offsets[ seqno-1 ];
	}
}
