package ru.zenvaro.megashare.models.local;

//модель локальных данных
public class SharedDataModel {
}
