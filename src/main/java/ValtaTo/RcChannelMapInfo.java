package ValtaTo;

public class RcChannelMapInfo {
	public short rcChannelIndex = Short.MAX_VALUE;
	public String paramName;
	public short paramIndex = Short.MAX_VALUE;
	public float scale;
	
	//Конструктор с защитой от дурака
	RcChannelMapInfo(short _rcChannelIndex, String _paramName, short _paramIndex, float _scale) {
		if(_rcChannelIndex < 0)
			throw new IllegalArgumentException("Param rcChannelIndex is negative");
		
		//-1 maps by the parameter's name, -2 disables the channel's map (PARAM_MAP_RC)
		if(_paramIndex < -2)
			throw new IllegalArgumentException("Param paramIndex is below -2");
		
		// Scales within 0.00001 of zero are rejected, so for example 0.000005 throws just as 0
		// does.
		if(Math.abs(_scale) < 0.00001)
			throw new IllegalArgumentException("Param scale == 0");
		
		rcChannelIndex = _rcChannelIndex;
		paramName = _paramName;
		paramIndex = _paramIndex;
		scale = _scale;
	}
}
