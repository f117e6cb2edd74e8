package ru.zenvaro.megashare.models.input;

import com.google.gson.JsonElement;

//модель входного ответа сервера
public class SimpleAnswer {
	//общий статус ответа
	public String Status;
	//сообщение для пользователя
	public String MessageToUser;
	//общее справочное значение статуса
	public String StatusCode;
	//команда к исполнению на клиенте
	public String Command;
	//любая информация в виде JSON
	public JsonElement Data;
}
