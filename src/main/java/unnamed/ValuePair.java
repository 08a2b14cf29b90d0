package unnamed;

public final class ValuePair
{
	public BigInt first;  // first value
	
	public BigInt second;  // second value or null
	
	/**
	 * The alloc argument is not used.
	 */
	public ValuePair(boolean alloc, BigInt first, BigInt second)
	{
		this.first = first;
		
		this.second = second;
	}
}
