package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_param_map_rc;
import com.MAVLink.common.msg_rc_channels;
import com.MAVLink.enums.MAV_CMD;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the RC channel to parameter mapping from PARAM_MAP_RC packets in an array indexed by
 * channel number, and forwards raw channel values from RC_CHANNELS packets to listeners.
 */
public class RcChannelsManager implements PacketsSubscriber 
{	
	private List<RcChannelsSubscriber> listeners =  new ArrayList<RcChannelsSubscriber>();
	
	private int channelsCount;
	
	//Массив для маппинга значений между каналами и параметрами
	private RcChannelMapInfo[] rcChannelsMapArray;
	
	//Добавить получателей изменения маппинга
    public void addListener(RcChannelsSubscriber toAdd) {
        listeners.add(toAdd);
    }

    //Удалить получателей изменения маппинга
    public void removeListener(RcChannelsSubscriber toRemove) {
        listeners.remove(toRemove);
    }

	//Счетчик полученных значений маппинга
	private int rcChannelsMapInfoCount = 0;
	
	//Передатчик MAVlink пакетов
	private PacketsTransmitter transmitter;
	
	private ParametersManager parametersManager;
	
	//Конструктор
	public RcChannelsManager(PacketsTransmitter _transmitter) 	
	{
		//Создаем массив каналов с запасом
		rcChannelsMapArray = new RcChannelMapInfo[32];
		
		transmitter = _transmitter;
		
		parametersManager = ParametersManager.getInstance();
		
		// Stays -1 until the first RC_CHANNELS packet arrives, and map listeners are not notified
		// while it is not positive.
		channelsCount = -1; 
		
		//Запросим текущее значение параметра "Use PPM"
		for(int i = 0; i < 5; ++i)
			new Timer().schedule(
					new TimerTask() {						
						@Override
						public void run() {
							// Five requests go out at 0, 50, 100, 150 and 200 ms, each on its own
							// Timer.
							parametersManager.requestParam("Use PPM", (short)-1);							
						}
					}			
			, 50*i);
		
		PacketsCommutator.addSubscriber(this, msg_param_map_rc.MAVLINK_MSG_ID_PARAM_MAP_RC);
		PacketsCommutator.addSubscriber(this, msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS);
	}
	
	//Отправить несколько раз пакет
	private void sendPacketRepeats(final MAVLinkPacket packet, int _repeatCount) {
		// The same packet object is sent every time, 50 ms apart: 0, 50, 100 ms for three repeats.
		for(int i = 0; i < _repeatCount; ++i)
			new Timer().schedule(
					new TimerTask() {						
						@Override
						public void run() {
							transmitter.sendMavlinkPacket(packet, 0);														
						}
					}			
			, 50*i);
	}
	
	//Отправляем настройку частоты отправки информации по значением на каналах	
	private void sendRcChannelsInfoStreamRate(int streamRate) 
	{
		//Подготавливаем пакет для включения стриминга каналов
		msg_command_int msg = new msg_command_int();
		msg.command = MAV_CMD.MAV_CMD_SET_MESSAGE_INTERVAL;
		msg.param1 = msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS;
		// A rate of zero or less is sent as -1, which MAVLink treats as disabling the message;
		// disableRcChannelsInfoStreaming relies on this by passing 0.
		msg.param2= streamRate <= 0 ? -1: streamRate;
		
		MAVLinkPacket pack = msg.pack();

		//Отправляем несколько раз
		sendPacketRepeats(pack, 5);							

	}
	
	// включить стриминг информации по каналам
	public void enableRcChannelsInfoStreaming() {
		sendRcChannelsInfoStreamRate(20);
	}
	
	public void enableControlByPPM() {
		// The value is changed through changeParam first, then setParam is repeated five times, 50
		// ms apart.
		parametersManager.changeParam("Use PPM", 1);

		for(int i = 0; i < 5; ++i)
			new Timer().schedule(
					new TimerTask() {
						
						@Override
						public void run() {
							parametersManager.setParam("Use PPM", 1);							
						}
					}			
			, 50*i);
	}
	
	public void disableControlByPPM() {
		parametersManager.changeParam("Use PPM", 0);		
		
		for(int i = 0; i < 5; ++i)
			new Timer().schedule(
					new TimerTask() {
						
						@Override
						public void run() {
							parametersManager.setParam("Use PPM", 0);							
						}
					}			
			, 50*i);
	}
	
	public boolean isControlByPPM_Enabled() {
		// The request is not waited for, so the result is whatever value ParametersManager holds
		// right now.
		parametersManager.requestParam("Use PPM", (short)-1);
		
		// The float parameter is read as a flag: 1 gives true, 0 gives false.
		return parametersManager.getParamValue("Use PPM") > 0.5f;
	}
	
	
	//Отключить стриминг информации по каналам
	public void disableRcChannelsInfoStreaming() {
		sendRcChannelsInfoStreamRate(0);
	}
	
	//Добавить в массив информацию
	private void addRcChannelMapInfo(short _rcChannelIndex, String _paramName, short _paramIndex, float _scale) 
	{
		//Индекс канала за пределами массива не сохраняем
		if(_rcChannelIndex >= rcChannelsMapArray.length)
			return;
		
		//Проверить, существует ли информация по RcChannelIndex
		for(RcChannelMapInfo info : rcChannelsMapArray)
			if(info != null && info.rcChannelIndex == _rcChannelIndex) {
				
				//Если существует - пересоздать запись в массиве
				rcChannelsMapArray[_rcChannelIndex] = new RcChannelMapInfo(_rcChannelIndex, _paramName, _paramIndex, _scale);
				// Replacing an existing channel entry does not raise the counter, so repeated
				// packets for one channel are counted once.
				return;
			}				
		
		//Если не существует - создать новый маппинг информации
		RcChannelMapInfo info = new RcChannelMapInfo(_rcChannelIndex, _paramName, _paramIndex, _scale);
		
		//Положить массив к массиву данных
		rcChannelsMapArray[_rcChannelIndex] = info;
			
		//Увеличить счетчик добавленных элементов
		rcChannelsMapInfoCount++;
	}
	
	//Замаппить канал на значение
	public void setRcChannelMapInfo(short _rcChannelIndex, String _paramName, short _paramIndex, float _scale) 
	{
		//Подготавливаем пакет для отправки
		msg_param_map_rc msg = new msg_param_map_rc();
		// Only sends the packet; the local map changes only when a PARAM_MAP_RC packet is
		// received.
		msg.parameter_rc_channel_index = _rcChannelIndex;
		msg.setParam_Id(_paramName);
		msg.param_index = _paramIndex;
		msg.scale = _scale;			
		
		MAVLinkPacket pack = msg.pack();
		
		//Отправляем несколько раз
		sendPacketRepeats(pack, 3);							
	}

	@Override
	public void onReceiveMavPacket(MAVLinkPacket _packet, int _connectionID) 
	{		
		switch (_packet.msgid) {
		case msg_param_map_rc.MAVLINK_MSG_ID_PARAM_MAP_RC:
			// Once the counter reaches channelsCount, every further map packet notifies the
			// listeners again with the whole array.
			msg_param_map_rc msgMap = new msg_param_map_rc();
			msgMap.unpack(_packet.payload);
			
			//добавляем в массив, как инфу об одном канале
			addRcChannelMapInfo(msgMap.parameter_rc_channel_index, msgMap.getParam_Id(), msgMap.param_index, msgMap.scale);
			
			//если счетчик уже набрал все пакеты - перепосылаем его
			if(channelsCount > 0 && rcChannelsMapInfoCount >= channelsCount) 
				for(RcChannelsSubscriber subs : listeners)
					subs.rcChannelsMapReceived(rcChannelsMapArray, rcChannelsMapInfoCount);							
					
			break;
		case msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS:
			msg_rc_channels msgCh = new msg_rc_channels();
			msgCh.unpack(_packet.payload);
			
			// The count passed to listeners is capped at the 18 array slots, so a chancount of 20
			// gives 18.
			channelsCount = msgCh.chancount;
			
			//Собираем все данные в массив
			int[] values = new int[18];
			// A new array is built for each packet, so listeners may keep the reference.
			values[0] = msgCh.chan1_raw;
			values[1] = msgCh.chan2_raw;
			values[2] = msgCh.chan3_raw;
			values[3] = msgCh.chan4_raw;
			values[4] = msgCh.chan5_raw;
			values[5] = msgCh.chan6_raw;
			values[6] = msgCh.chan7_raw;
			values[7] = msgCh.chan8_raw;
			values[8] = msgCh.chan9_raw;
			values[9] = msgCh.chan10_raw;
			values[10] = msgCh.chan11_raw;
			values[11] = msgCh.chan12_raw;
			values[12] = msgCh.chan13_raw;
			values[13] = msgCh.chan14_raw;
			values[14] = msgCh.chan15_raw;
			values[15] = msgCh.chan16_raw;
			values[16] = msgCh.chan17_raw;
			values[17] = msgCh.chan18_raw;
			
			//Отсылаем значения
			for(RcChannelsSubscriber subs : listeners)
				subs.rcChannelValuesReceived(values, Math.min(channelsCount, values.length));			
			
			break;

		default:
			break;
		}		
	}
}
